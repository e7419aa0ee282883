/*
 * Ranks the instances that report a signal at one sample time and attaches to each its PDB rows
 * for that same time. getTopTargets runs one query for the top instances, then reuses a second
 * prepared statement once per instance to read its PDBs. The result is a two-level tree: instance
 * nodes with a null PDB name, each holding child nodes that repeat its database and host.
 */
package oracle.cha.diag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * An instance (or, as a child, one of its PDBs) ranked by the value of a signal at a time.
 */
public class TopTargetBySignal
{
  /**
   * Caps the instance list; it is spliced into the SQL text as a LIMIT, not bound as a parameter.
   */
  private static final int TOP_COUNT = 5;
  /**
   * The sample time is the latest one of the signal for any instance not after the given time; the
   * database and host filters apply to the outer rows only. Each CAST(? AS VARCHAR) IS NULL pair
   * turns a filter off when its parameter is null, so both indexes of a pair must get the same
   * value.
   */
  private static final String SELECT_TOP_INSTANCES =
    "SELECT containername, host_name, instance_name, signal_value, sample_time FROM cha_sample "
    + "WHERE signal_name = ? AND instance_name IS NOT NULL AND pdb_name IS NULL AND sample_time = "
    + "(SELECT MAX(sample_time) FROM cha_sample WHERE signal_name = ? AND instance_name IS NOT NULL "
    + "AND sample_time <= ?) AND (CAST(? AS VARCHAR) IS NULL OR containername = ?) "
    + "AND (CAST(? AS VARCHAR) IS NULL OR host_name = ?) ORDER BY signal_value DESC LIMIT " + TOP_COUNT;
  private static final String SELECT_PDBS = "SELECT pdb_name, signal_value FROM cha_sample "
    + "WHERE signal_name = ? AND sample_time = ? AND containername = ? AND host_name = ? AND instance_name = ? "
    + "AND pdb_name IS NOT NULL ORDER BY signal_value DESC";

  private final String m_dbName;
  private final String m_hostName;
  private final String m_pdbName;
  private final double m_value;
  private final ArrayList<TopTargetBySignal> m_children = new ArrayList<TopTargetBySignal>();

  private TopTargetBySignal(String dbName, String hostName, String pdbName, double value)
  {
    m_dbName = dbName;
    m_hostName = hostName;
    m_pdbName = pdbName;
    m_value = value;
  }

  /**
   * The top instances by the signal at its last sample not after the time, of the database and
   * the host given (null for any), each with its PDBs.
   */
  public static ArrayList<TopTargetBySignal> getTopTargets(Connection conn, Timestamp time, CauseSignal signal,
                                                           String dbName, String hostName) throws SQLException
  {
    ArrayList<TopTargetBySignal> ret = new ArrayList<TopTargetBySignal>();
    try (PreparedStatement ps = conn.prepareStatement(SELECT_TOP_INSTANCES);
         PreparedStatement pdbs = conn.prepareStatement(SELECT_PDBS))
    {
      ps.setString(1, signal.getSignal());
      ps.setString(2, signal.getSignal());
      ps.setTimestamp(3, time);
      ps.setString(4, dbName);
      ps.setString(5, dbName);
      ps.setString(6, hostName);
      ps.setString(7, hostName);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        TopTargetBySignal inst = new TopTargetBySignal(rs.getString(1), rs.getString(2), null, rs.getDouble(4));
        pdbs.setString(1, signal.getSignal());
        pdbs.setTimestamp(2, rs.getTimestamp(5));
        pdbs.setString(3, inst.m_dbName);
        pdbs.setString(4, inst.m_hostName);
        pdbs.setString(5, rs.getString(3));
        // The PDB query is keyed on the instance row's own sample time, so children come from the
        // same sample as their parent, highest value first.
        ResultSet prs = pdbs.executeQuery();
        while (prs.next())
          inst.m_children.add(new TopTargetBySignal(inst.m_dbName, inst.m_hostName, prs.getString(1), prs.getDouble(2)));
        ret.add(inst);
      }
    }
    return ret;
  }

  public String getDbName()
  {
    return m_dbName;
  }

  public String getHostName()
  {
    return m_hostName;
  }

  public String getPdbName()
  {
    return m_pdbName;
  }

  public double getValue()
  {
    return m_value;
  }

  public ArrayList<TopTargetBySignal> getChildren()
  {
    return m_children;
  }
}
