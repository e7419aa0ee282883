/*
 * Gives read access to the monitoring configuration over a connection the caller supplies.
 * getCluster and getDatabase look up one target by component type and container name, and throw
 * CHANoElementException when there is none. getDatabases wraps each database target that
 * CHAGlobalTargetRW.list returns.
 */
package oracle.cha.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.cha.impl.config.CHAGlobalTargetRW;
import oracle.cha.util.CHAUtil;

/**
 * The cluster and the databases configured for monitoring.
 */
public class CHAConfig
{
  private final Connection m_conn;

  CHAConfig(Connection conn)
  {
    m_conn = conn;
  }

  public CHACluster getCluster() throws CHANoElementException, SQLException
  {
    // The cluster's container name is the current cluster's name.
    CHAGlobalTargetRW tgt = CHAGlobalTargetRW.get(m_conn, CHAConstants.COMPSTR_CW, CHAUtil.getClusterName());
    if (tgt == null)
      throw new CHANoElementException("cluster not configured");
    return new CHACluster(tgt);
  }

  public CHADatabase getDatabase(String dbName) throws CHANoElementException, SQLException
  {
    CHAGlobalTargetRW tgt = CHAGlobalTargetRW.get(m_conn, CHAConstants.COMPSTR_DB, dbName);
    if (tgt == null)
      throw new CHANoElementException("database " + dbName + " not configured");
    return new CHADatabase(tgt);
  }

  public List<CHADatabase> getDatabases() throws SQLException
  {
    List<CHADatabase> ret = new ArrayList<CHADatabase>();
    for (CHAGlobalTargetRW tgt : CHAGlobalTargetRW.list(m_conn, CHAConstants.COMPSTR_DB))
      ret.add(new CHADatabase(tgt));
    return ret;
  }
}
