/*
 * Reads and writes the monitoring settings of targets, one row per component type and container.
 * get and list load rows through select; the setters change only the in-memory copy, and nothing
 * reaches the table until update merges the whole row back.
 */
package oracle.cha.impl.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.cha.config.CHATargetRWI;

/**
 * A row of cha_global_target: a cluster or a database configured for monitoring.
 */
public class CHAGlobalTargetRW implements CHATargetRWI
{
  private static final String SELECT_TARGETS =
    "SELECT containername, monitor, model_name FROM cha_global_target WHERE comp_type = ? ORDER BY containername";
  private static final String SELECT_TARGET =
    "SELECT containername, monitor, model_name FROM cha_global_target WHERE comp_type = ? AND containername = ?";
  /**
   * MERGE on (comp_type, containername) inserts a new target row or overwrites monitor and
   * model_name of an existing one.
   */
  private static final String MERGE_TARGET =
    "MERGE INTO cha_global_target (comp_type, containername, monitor, model_name) KEY (comp_type, containername) "
    + "VALUES (?, ?, ?, ?)";

  private final Connection m_conn;
  private final String m_compType;
  private final String m_containerName;
  /**
   * Null when the row's monitor column is null or the object was built with null; update then
   * writes a null boolean.
   */
  private Boolean m_monitor;
  private String m_modelName;

  public CHAGlobalTargetRW(Connection conn, String compType, String containerName, Boolean monitor, String modelName)
  {
    m_conn = conn;
    m_compType = compType;
    m_containerName = containerName;
    m_monitor = monitor;
    m_modelName = modelName;
  }

  /** Null when there is no such target. */
  public static CHAGlobalTargetRW get(Connection conn, String compType, String containerName) throws SQLException
  {
    List<CHAGlobalTargetRW> tgts = select(conn, SELECT_TARGET, compType, containerName);
    // When several rows match, the first one returned is taken.
    return tgts.isEmpty() ? null : tgts.get(0);
  }

  public static List<CHAGlobalTargetRW> list(Connection conn, String compType) throws SQLException
  {
    return select(conn, SELECT_TARGETS, compType);
  }

  /**
   * Both queries bind the component type as their first parameter, so params[0] doubles as the
   * compType of every row built; the connection is kept in each result for later update calls.
   */
  private static List<CHAGlobalTargetRW> select(Connection conn, String sql, String... params) throws SQLException
  {
    List<CHAGlobalTargetRW> ret = new ArrayList<CHAGlobalTargetRW>();
    try (PreparedStatement ps = conn.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; i++)
        ps.setString(i + 1, params[i]);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        ret.add(new CHAGlobalTargetRW(conn, params[0], rs.getString(1), (Boolean) rs.getObject(2), rs.getString(3)));
    }
    return ret;
  }

  public String getContainerName()
  {
    return m_containerName;
  }

  @Override
  public Boolean isMonitored()
  {
    return m_monitor;
  }

  @Override
  public String getModelName()
  {
    return m_modelName;
  }

  @Override
  public void setMonitor(boolean monitor)
  {
    m_monitor = monitor;
  }

  @Override
  public void setModelName(String modelName)
  {
    m_modelName = modelName;
  }

  @Override
  public void update() throws SQLException
  {
    try (PreparedStatement ps = m_conn.prepareStatement(MERGE_TARGET))
    {
      ps.setString(1, m_compType);
      ps.setString(2, m_containerName);
      // setObject with Types.BOOLEAN keeps a null monitor as SQL NULL instead of failing on
      // unboxing.
      ps.setObject(3, m_monitor, Types.BOOLEAN);
      ps.setString(4, m_modelName);
      ps.executeUpdate();
    }
  }
}
