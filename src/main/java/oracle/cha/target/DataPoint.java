/*
 * Reads sample rows from cha_sample and folds them into data points, one per sample time and
 * target, each mapping signal names to values. read adds a caller's condition to a fixed query and
 * relies on its ordering to group rows; values reduces the points to the maps the engine takes.
 */
package oracle.cha.target;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One sample time of one target (a host, or an instance total) with its signals.
 */
public class DataPoint
{
  /**
   * The condition is appended after the trailing AND, so it must be a complete predicate whose ?
   * markers match the params in order.
   */
  private static final String SELECT_SAMPLES = "SELECT sample_time, containername, host_name, instance_name, "
    + "signal_name, signal_value FROM cha_sample WHERE pdb_name IS NULL AND ";
  private static final String ORDER = " ORDER BY sample_time, containername, host_name, instance_name";

  public final Timestamp time;
  public final String container;
  public final String host;
  public final String instance;
  public final Map<String, Double> values = new LinkedHashMap<String, Double>();

  public DataPoint(Timestamp time, String container, String host, String instance)
  {
    this.time = time;
    this.container = container;
    this.host = host;
    this.instance = instance;
  }

  /** The data points of the samples that the condition, with its parameters, selects, in time order. */
  public static List<DataPoint> read(Connection conn, String condition, Object... params) throws SQLException
  {
    List<DataPoint> ret = new ArrayList<DataPoint>();
    try (PreparedStatement ps = conn.prepareStatement(SELECT_SAMPLES + condition + ORDER))
    {
      for (int i = 0; i < params.length; i++)
        ps.setObject(i + 1, params[i]);
      ResultSet rs = ps.executeQuery();
      DataPoint point = null;
      while (rs.next())
      {
        // Rows arrive sorted by time, container, host and instance, so the rows of one point are
        // adjacent and a change in any key starts a new point. Instance uses Objects.equals
        // because host rows have a null instance. E.g. rows (t1,h,cpu), (t1,h,io), (t2,h,cpu) give
        // two points.
        if (point == null || !point.time.equals(rs.getTimestamp(1)) || !point.host.equals(rs.getString(3))
            || !point.container.equals(rs.getString(2)) || !Objects.equals(point.instance, rs.getString(4)))
        {
          point = new DataPoint(rs.getTimestamp(1), rs.getString(2), rs.getString(3), rs.getString(4));
          ret.add(point);
        }
        point.values.put(rs.getString(5), rs.getDouble(6));
      }
    }
    return ret;
  }

  /** The values of the points, as the engine takes them. */
  public static List<Map<String, Double>> values(List<DataPoint> points)
  {
    List<Map<String, Double>> ret = new ArrayList<Map<String, Double>>();
    for (DataPoint point : points)
      ret.add(point.values);
    return ret;
  }
}
