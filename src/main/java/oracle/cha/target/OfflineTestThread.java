/*
 * Replays a CSV file through a model offline and prints problem changes instead of storing them.
 * The first line is the header; each later row must have as many columns as the header. Rows whose
 * time falls outside the start and stop times, both inclusive, are skipped. The other cells become
 * the sample's values and target label. Each distinct target label keeps its own set of open
 * problems, so one target's problems never clear another's.
 */
package oracle.cha.target;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.cha.diag.CauseMap;
import oracle.cha.resources.diag.ChaDiagnosisMsg;
import oracle.cha.resources.diag.ChaDiagnosisMsgKey;

/**
 * Evaluates the rows of a CSV data file with an open model and prints a line for each problem
 * detected or cleared. The header names the columns: time ('yyyy-MM-dd HH:mm:ss'), one column per
 * signal, and optionally host and instance, which name the target of the row.
 */
public class OfflineTestThread extends TaskThread
{
  /**
   * The only data set name this thread accepts.
   */
  private static final String OFFLINE_FILE_DATA_SET = "OfflineFILE";
  private static final String TIME = "time";
  private static final String HOST = "host";
  private static final String INSTANCE = "instance";

  private final Model m_model;
  private final String m_dataSetName;
  private final String m_dataFile;
  private final long m_startTime;
  private final long m_stopTime;
  private final ChaDiagnosisMsg m_diagMsg = new ChaDiagnosisMsg();

  public OfflineTestThread(Model model, String dataSetName, String dataFile, long startTime, long stopTime)
  {
    m_model = model;
    m_dataSetName = dataSetName;
    m_dataFile = dataFile;
    m_startTime = startTime;
    m_stopTime = stopTime;
  }

  @Override
  protected void task() throws Exception
  {
    if (!OFFLINE_FILE_DATA_SET.equals(m_dataSetName))
      throw new IllegalArgumentException("unknown data set " + m_dataSetName);
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    // Open problems per target label, created empty on the first row of each target.
    Map<String, Set<ChaDiagnosisMsgKey>> open = new HashMap<String, Set<ChaDiagnosisMsgKey>>();
    try (BufferedReader in = new BufferedReader(new FileReader(m_dataFile)))
    {
      // The limit -1 keeps trailing empty cells, so "time,a," splits into three columns and still
      // matches a three-column header.
      List<String> header = List.of(in.readLine().split(",", -1));
      String line;
      while ((line = in.readLine()) != null)
      {
        String[] cols = line.split(",", -1);
        if (cols.length != header.size())
          throw new IllegalArgumentException("bad row: " + line);
        long time = format.parse(cols[header.indexOf(TIME)]).getTime();
        // Times are epoch milliseconds and both bounds are inclusive.
        if (time < m_startTime || time > m_stopTime)
          continue;
        Map<String, Double> values = new HashMap<String, Double>();
        // The label joins non-empty host and instance cells with a space, e.g. node1 and orcl_1
        // give "node1 orcl_1", an empty host gives "orcl_1", and both empty give "".
        String target = "";
        for (int i = 0; i < cols.length; i++)
        {
          if (header.get(i).equals(HOST) || header.get(i).equals(INSTANCE))
            target += cols[i].isEmpty() ? "" : (target.isEmpty() ? "" : " ") + cols[i];
          else if (!header.get(i).equals(TIME) && !cols[i].isEmpty())
            values.put(header.get(i), Double.parseDouble(cols[i]));
        }
        report(new Timestamp(time), target, values, open.computeIfAbsent(target,
               k -> EnumSet.noneOf(ChaDiagnosisMsgKey.class)));
      }
    }
  }

  private void report(Timestamp time, String target, Map<String, Double> values, Set<ChaDiagnosisMsgKey> open)
  {
    Set<String> abnormal = m_model.getProject().evaluate(values);
    // Scope follows the model's component type, as in live monitoring.
    CauseMap.Scope scope = MonitoringThread.scopeOf(m_model.getCompType());
    for (ChaDiagnosisMsgKey problem : CauseMap.getInstance().updateProblems(scope, abnormal, open))
      System.out.println(time + "  " + target + "  " + m_diagMsg.getString(problem.name()) + "  "
                         + (open.contains(problem) ? "detected" : "cleared"));
  }
}
