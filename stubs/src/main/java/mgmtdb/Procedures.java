/*
 * Stand-in for the MGMTDB server's PL/SQL packages CHA_LCMGMT, CHA_RESIZE, CHA_UTIL and PCMRADMIN:
 * Java methods that H2 runs for them (see mgmtdb.sql). Sizes come from the stand-in's table
 * mgmtdb_state; usage is computed from the rows the repository holds.
 */
package mgmtdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class Procedures
{
  /** Space a row of the repository takes. */
  private static final long ROW_BYTES = 100;
  private static final String CHA_TABLESPACE = "SYSMGMTDATACHA";
  private static final String MODEL_TABLESPACE = "SYSMGMTDATACHAFIX";
  private static final String SQLSTATE = "72000";
  private static final int ERROR_NO_INCIDENT = 20000;
  private static final int ERROR_ALREADY_LOCKED = 20010;
  private static final int ERROR_MAX_FILE_SIZE = 740;
  private static final int ERROR_SHRINK_CONTAINS_DATA = 3297;
  private static final String SELECT_DIAGNOSIS = "SELECT target_type, target_name, host_name, decision_name, state, "
    + "event_time, instance_name FROM cha_diagnosis WHERE event_time BETWEEN ? AND ? ORDER BY event_time";

  /**
   * target retention, current retention, tablespace size, tablespace usage, tablespace free
   * space, space per target per hour, targets, free disk group space
   */
  public static Long[] getRetentionInfo(Connection conn) throws SQLException
  {
    long size = state(conn, "TABLESPACE_SIZE");
    long usage = usage(conn, CHA_TABLESPACE);
    long perTargetHour = state(conn, "BYTES_PER_TARGET_HOUR");
    long targets = count(conn, "SELECT COUNT(*) FROM (SELECT DISTINCT host_name, instance_name FROM cha_sample)");
    return new Long[] {state(conn, "TARGET_RETENTION"), size / (perTargetHour * Math.max(1, targets)), size, usage,
                       size - usage, perTargetHour, targets, state(conn, "DISKGROUP_FREE")};
  }

  public static int setTargetRetention(Connection conn, int hours) throws SQLException
  {
    setState(conn, "TARGET_RETENTION", hours);
    return 0;
  }

  public static long getTablespaceFreespace(Connection conn, String tablespace) throws SQLException
  {
    String size = tablespace.equalsIgnoreCase(MODEL_TABLESPACE) ? "MODEL_TABLESPACE_SIZE" : "TABLESPACE_SIZE";
    return state(conn, size) - usage(conn, tablespace);
  }

  public static void cleanupChaData(Connection conn) throws SQLException
  {
    for (String table : new String[] {"cha_sample", "cha_diagnosis", "cha_monitor_history"})
      conn.createStatement().execute("DELETE FROM " + table);
  }

  /**
   * Sizes the CHA tablespace for this many targets over the target retention, from the free
   * space of the disk group; returns the new size.
   */
  public static long doResize(Connection conn, int targets) throws SQLException
  {
    long size = state(conn, "TABLESPACE_SIZE");
    long free = state(conn, "DISKGROUP_FREE");
    long newSize = targets * state(conn, "TARGET_RETENTION") * state(conn, "BYTES_PER_TARGET_HOUR");
    if (newSize > size + free)
      throw new SQLException("file size limit exceeded", SQLSTATE, ERROR_MAX_FILE_SIZE);
    if (newSize < usage(conn, CHA_TABLESPACE))
      throw new SQLException("file contains used data beyond requested RESIZE value", SQLSTATE,
                             ERROR_SHRINK_CONTAINS_DATA);
    setState(conn, "DISKGROUP_FREE", free + size - newSize);
    setState(conn, "TABLESPACE_SIZE", newSize);
    return newSize;
  }

  /** Takes the named lock for this session; another live session holding it is an error. */
  public static void globalLock(Connection conn, String name) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM mgmtdb_lock WHERE name = ? AND session_id <> "
      + "SESSION_ID() AND session_id IN (SELECT session_id FROM INFORMATION_SCHEMA.SESSIONS)");
    ps.setString(1, name);
    ResultSet rs = ps.executeQuery();
    rs.next();
    if (rs.getInt(1) > 0)
      throw new SQLException("lock " + name + " is held by another session", SQLSTATE, ERROR_ALREADY_LOCKED);
    ps = conn.prepareStatement("MERGE INTO mgmtdb_lock KEY (name) VALUES (?, SESSION_ID())");
    ps.setString(1, name);
    ps.executeUpdate();
  }

  public static ResultSet getDiagnosis(Connection conn) throws SQLException
  {
    return getDiagnosis(conn, new Timestamp(0), Timestamp.valueOf("9999-12-31 00:00:00"));
  }

  /** The diagnosis rows of the window in time order; none is error 20000. */
  public static ResultSet getDiagnosis(Connection conn, Timestamp start, Timestamp end) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(SELECT_DIAGNOSIS);
    ps.setTimestamp(1, start);
    ps.setTimestamp(2, end);
    ResultSet rs = ps.executeQuery();
    if (!conn.getMetaData().getURL().startsWith("jdbc:columnlist:") && !rs.isBeforeFirst())
      throw new SQLException("no incident found", SQLSTATE, ERROR_NO_INCIDENT);
    return rs;
  }

  private static long usage(Connection conn, String tablespace) throws SQLException
  {
    String[] tables = tablespace.equalsIgnoreCase(MODEL_TABLESPACE) ?
      new String[] {"cha_model_config_tbl", "cha_model_attr", "cha_model_param"} :
      new String[] {"cha_sample", "cha_diagnosis", "cha_monitor_history"};
    long rows = 0;
    for (String table : tables)
      rows += count(conn, "SELECT COUNT(*) FROM " + table);
    return rows * ROW_BYTES;
  }

  private static long count(Connection conn, String sql) throws SQLException
  {
    ResultSet rs = conn.createStatement().executeQuery(sql);
    rs.next();
    return rs.getLong(1);
  }

  private static long state(Connection conn, String name) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement("SELECT val FROM mgmtdb_state WHERE name = ?");
    ps.setString(1, name);
    ResultSet rs = ps.executeQuery();
    rs.next();
    return rs.getLong(1);
  }

  private static void setState(Connection conn, String name, long val) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement("UPDATE mgmtdb_state SET val = ? WHERE name = ?");
    ps.setLong(1, val);
    ps.setString(2, name);
    ps.executeUpdate();
  }
}
