package oracle.cha.config;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.cha.impl.config.CHAGlobalTargetRW;
import oracle.cha.impl.config.CHAModelRW;

/**
 * Reads and changes the configured targets and the base models.
 */
public class CHAHandleConfig
{
  private final Connection m_conn;

  CHAHandleConfig(Connection conn)
  {
    m_conn = conn;
  }

  /** Null when there is no such target. */
  public CHAGlobalTargetRW getGlobalTarget(String compType, String containerName) throws SQLException
  {
    return CHAGlobalTargetRW.get(m_conn, compType, containerName);
  }

  /** A new target, written by its update(). */
  public CHAGlobalTargetRW createGlobalTarget(String compType, String containerName)
  {
    return new CHAGlobalTargetRW(m_conn, compType, containerName, null, null);
  }

  /** The base model of this name of any component type, or null. */
  public CHAModelRW getBaseModel(String modelName) throws SQLException
  {
    return CHAModelRW.get(m_conn, null, modelName);
  }

  /** The base model of this name and component type, or null. */
  public CHAModelRW getBaseModel(String compType, String modelName) throws SQLException
  {
    return CHAModelRW.get(m_conn, compType, modelName);
  }
}
