/*
 * Runs the monitoring of one target on its own thread. The task opens the target's model, saves a
 * clone of it, and inserts a history row keyed by the clone id. Only then does it answer the
 * pending start request. It then polls every POLL_MSEC, evaluating the samples newer than the last
 * one seen, until asked to stop, and finally writes the end time and closes the model. Each
 * sample's values go to the detail store and the model, and CauseMap turns the abnormal signals
 * into problems that open or clear. exited answers whatever requests are still pending and
 * restarts a failed monitor while monitoring is enabled.
 */
package oracle.cha.target;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.config.CHAConstants;
import oracle.cha.diag.CauseMap;
import oracle.cha.jdbc.ConnectionFactory;
import oracle.cha.resources.diag.ChaDiagnosisMsgKey;
import oracle.cha.server.CHAAgentRequest;

/**
 * Monitors one target: records the start in cha_monitor_history with a clone of the model, then
 * evaluates each new sample of the target with the model, and writes a diagnosis row ABNORMAL when
 * a problem shows in its signals and NORMAL when it clears. Stopping records the end.
 */
class MonitoringThread extends TaskThread
{
  private static final Logger s_logger = Logger.getLogger(MonitoringThread.class.getPackage().getName());
  /**
   * Wait between polls; pause returns early once the thread is stopping.
   */
  private static final long POLL_MSEC = 5000;
  private static final String INSERT_HISTORY = "INSERT INTO cha_monitor_history (model_id, target_type, "
    + "containername, host_name, instance_name, start_time) VALUES (?, ?, ?, ?, ?, ?)";
  private static final String END_HISTORY = "UPDATE cha_monitor_history SET end_time = ? WHERE model_id = ?";
  private static final String INSERT_DIAGNOSIS = "INSERT INTO cha_diagnosis (event_time, target_type, target_name, "
    + "host_name, instance_name, decision_name, state) VALUES (?, ?, ?, ?, ?, ?, ?)";
  /**
   * A host sample has no instance; the two parameters are the host and the time after which
   * samples are new.
   */
  private static final String HOST_SAMPLES = "host_name = ? AND instance_name IS NULL AND sample_time > ?";
  /**
   * Parameters in order: container, host, instance, time after which samples are new.
   */
  private static final String INSTANCE_SAMPLES =
    "containername = ? AND host_name = ? AND instance_name = ? AND sample_time > ?";
  /**
   * Key under which each signal's number is stored in its detail map.
   */
  private static final String VALUE = "value";

  private final FTETarget m_target;
  private final CauseMap.Scope m_scope;
  /**
   * Requests still waiting for an answer, guarded by this object's monitor; complete answers and
   * clears both.
   */
  private CHAAgentRequest m_startReq = null;
  private CHAAgentRequest m_stopReq = null;
  /**
   * Problems currently open for this target. diagnose reads membership after updateProblems
   * returns to tell whether a returned problem was opened or cleared.
   */
  private final Set<ChaDiagnosisMsgKey> m_open = EnumSet.noneOf(ChaDiagnosisMsgKey.class);

  MonitoringThread(FTETarget target)
  {
    m_target = target;
    m_scope = scopeOf(Target.getCompType(target.type));
  }

  /** The scope of the signals that show the problems of a target of the component type. */
  static CauseMap.Scope scopeOf(String compType)
  {
    // Only the cluster component type maps to NODE; every other type, including null, maps to
    // INSTANCE.
    return CHAConstants.COMPSTR_CW.equals(compType) ? CauseMap.Scope.NODE : CauseMap.Scope.INSTANCE;
  }

  void startThread(CHAAgentRequest req)
  {
    // Kept so the task can answer it once the history row is written.
    m_startReq = req;
    startThread();
  }

  synchronized void setStopping(CHAAgentRequest req)
  {
    m_stopReq = req;
    // A STOPPED thread runs no further exited, so pending requests are answered here; otherwise
    // exited answers them once the task ends.
    if (getStatus() == STATUS.STOPPED)
      complete(0, null);
    else
      setStopping();
  }

  @Override
  protected void task() throws Exception
  {
    m_target.setTargetForThread();
    m_target.openModel();
    // Starting at now means samples already stored before monitoring began are never evaluated,
    // since only sample_time > last is read.
    Timestamp last = new Timestamp(System.currentTimeMillis());
    int cloneId;
    try (Connection conn = ConnectionFactory.getInstance().getConnection();
         PreparedStatement ps = conn.prepareStatement(INSERT_HISTORY))
    {
      // The clone id keys the history row, and the END_HISTORY update finds the row by it.
      cloneId = m_target.model.saveClone(conn);
      ps.setInt(1, cloneId);
      ps.setString(2, Target.getCompType(m_target.type));
      ps.setString(3, m_target.name);
      ps.setString(4, m_target.home);
      ps.setString(5, m_target.instance);
      ps.setTimestamp(6, last);
      ps.executeUpdate();
    }
    // Synchronized with setStopping and complete so the start request is answered exactly once,
    // then cleared.
    synchronized (this)
    {
      if (m_startReq != null)
      {
        m_target.appendResult(m_startReq, 0, null);
        m_startReq.notifyCompletion();
        m_startReq = null;
      }
    }
    m_target.resetRestartCount();
    try
    {
      while (!isStopping())
      {
        // evaluate returns the time of the last sample it handled, or the same time when none were
        // read.
        last = evaluate(last);
        pause(POLL_MSEC);
      }
    }
    finally
    {
      // Runs on a normal stop and when the loop throws, so the history row always gets an end time
      // once it was inserted.
      try (Connection conn = ConnectionFactory.getInstance().getConnection();
           PreparedStatement ps = conn.prepareStatement(END_HISTORY))
      {
        ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        ps.setInt(2, cloneId);
        ps.executeUpdate();
      }
      m_target.model.close();
    }
  }

  /**
   * Evaluates the samples after the time and returns the time of the last one. While the
   * management database is down it waits until it is back.
   */
  private Timestamp evaluate(Timestamp last)
  {
    try (Connection conn = ConnectionFactory.getInstance().getConnection())
    {
      // Host targets match on host name alone; instance targets match on container, host and
      // instance.
      List<DataPoint> points = Target.TYPE_HOST.equals(m_target.type) ?
        DataPoint.read(conn, HOST_SAMPLES, m_target.home, last) :
        DataPoint.read(conn, INSTANCE_SAMPLES, m_target.name, m_target.home, m_target.instance, last);
      for (DataPoint point : points)
      {
        // Each signal gets its own map holding one entry, e.g. CPUPERCENT 12.5 becomes
        // {CPUPERCENT={value=12.5}}.
        Map<String, Map<String, Object>> details = new HashMap<String, Map<String, Object>>();
        for (Map.Entry<String, Double> val : point.values.entrySet())
          details.computeIfAbsent(val.getKey(), k -> new HashMap<String, Object>()).put(VALUE, val.getValue());
        m_target.detailStore.addDetails(details);
        // The model returns the names of the abnormal signals for this sample.
        diagnose(conn, point.time, m_target.model.getProject().evaluate(point.values));
        // Because last advances per point and is returned after the catch, a failure part way
        // keeps the points already diagnosed from being read again.
        last = point.time;
      }
    }
    catch (SQLException e)
    {
      s_logger.log(Level.WARNING, "MGMTDB not available: " + e, e);
      // Blocks until the database is back; the unchanged last time makes the next poll re-read the
      // samples that were missed.
      ConnectionFactory.getInstance().waitOnline();
    }
    return last;
  }

  private void diagnose(Connection conn, Timestamp time, Set<String> abnormal) throws SQLException
  {
    // One row per problem whose state changed with this sample.
    for (ChaDiagnosisMsgKey problem : CauseMap.getInstance().updateProblems(m_scope, abnormal, m_open))
    {
      try (PreparedStatement ps = conn.prepareStatement(INSERT_DIAGNOSIS))
      {
        ps.setTimestamp(1, time);
        ps.setString(2, Target.getCompType(m_target.type));
        ps.setString(3, m_target.name);
        ps.setString(4, m_target.home);
        ps.setString(5, m_target.instance);
        ps.setString(6, problem.name());
        // A problem still in m_open after the update was just detected; one no longer in it was
        // just cleared.
        ps.setString(7, m_open.contains(problem) ? "ABNORMAL" : "NORMAL");
        ps.executeUpdate();
      }
      s_logger.info(m_target.getUniqName() + ": " + problem + (m_open.contains(problem) ? " detected" : " cleared"));
    }
  }

  private synchronized void complete(int status, String msg)
  {
    // The start and stop requests are answered with the same status; null entries are skipped.
    for (CHAAgentRequest req : new CHAAgentRequest[] {m_startReq, m_stopReq})
    {
      if (req != null)
      {
        m_target.appendResult(req, status, msg);
        req.notifyCompletion();
      }
    }
    m_startReq = null;
    m_stopReq = null;
  }

  @Override
  protected void exited()
  {
    // Status 1 with the exception text when the task threw, else status 0 with no message.
    complete(getException() == null ? 0 : 1, getException() == null ? null : getException().toString());
    // A stop through UNMONITOR clears monitoringEnabled first and so never restarts; only a failed
    // task with monitoring still wanted does.
    if (!exitedSuccessfully() && m_target.monitoringEnabled)
      m_target.restartMonitoringIfNeeded();
  }
}
