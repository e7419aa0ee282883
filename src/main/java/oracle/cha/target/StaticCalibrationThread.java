package oracle.cha.target;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.cha.client.KPI;
import oracle.cha.config.CHAConstants;
import oracle.cha.jdbc.ConnectionFactory;

/**
 * Calibrates a model on the data points of a container's targets (the cluster's hosts, or the
 * database's instances) that fall in the time ranges and whose KPIs lie within the KPI set.
 */
public class StaticCalibrationThread extends TaskThread
{
  /** The data set of the repository's samples. */
  private static final String JDBC_DATA_SET = "CalibrationJDBC";
  private static final String HOST_SAMPLES = "containername = ? AND instance_name IS NULL";
  private static final String INSTANCE_SAMPLES = "containername = ? AND instance_name IS NOT NULL";

  private final Model m_model;
  private final boolean m_update;
  private final List<String> m_dataSets;
  private final List<KPI> m_kpiList;
  private final List<Timestamp> m_startTime;
  private final List<Timestamp> m_stopTime;
  private final String m_containerName;

  public StaticCalibrationThread(Model model, boolean update, List<String> dataSets, List<KPI> kpiList,
                                 List<Timestamp> startTime, List<Timestamp> stopTime, String containerName)
  {
    m_model = model;
    m_update = update;
    m_dataSets = dataSets;
    m_kpiList = kpiList;
    m_startTime = startTime;
    m_stopTime = stopTime;
    m_containerName = containerName;
  }

  @Override
  protected void task() throws Exception
  {
    if (!m_dataSets.contains(JDBC_DATA_SET))
      throw new IllegalArgumentException("no data set " + JDBC_DATA_SET);
    try (Connection conn = ConnectionFactory.getInstance().getConnection())
    {
      List<DataPoint> points = getDataPoints(conn, m_model.getCompType(), m_containerName, m_kpiList, m_startTime,
                                             m_stopTime);
      m_model.getProject().calibrate(DataPoint.values(points));
    }
  }

  /**
   * The data points of the container's targets of the component type in the time ranges (all
   * without ranges) whose KPIs lie within the KPI set (all without a set).
   */
  public static List<DataPoint> getDataPoints(Connection conn, String compType, String containerName,
                                              List<KPI> kpiList, List<Timestamp> startTime,
                                              List<Timestamp> stopTime) throws SQLException
  {
    String condition = CHAConstants.COMPSTR_CW.equals(compType) ? HOST_SAMPLES : INSTANCE_SAMPLES;
    List<DataPoint> points = new ArrayList<DataPoint>();
    if (startTime == null)
      points.addAll(DataPoint.read(conn, condition, containerName));
    else
      for (int i = 0; i < startTime.size(); i++)
        points.addAll(DataPoint.read(conn, condition + " AND sample_time BETWEEN ? AND ?", containerName,
                                     startTime.get(i), stopTime.get(i)));
    for (Iterator<DataPoint> it = points.iterator(); kpiList != null && it.hasNext();)
    {
      DataPoint point = it.next();
      for (KPI kpi : kpiList)
      {
        Double val = point.values.get(kpi.getName());
        if (val == null || val < kpi.getMin() || val > kpi.getMax())
        {
          it.remove();
          break;
        }
      }
    }
    return points;
  }
}
