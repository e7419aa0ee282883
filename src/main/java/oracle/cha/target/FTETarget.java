/*
 * Manages one target's monitoring thread and dynamic calibration thread, keeps them from running
 * together, and restarts monitoring with growing delays after failed exits. Starts and restarts go
 * through synchronized methods. When a request starts or stops the work, a failure is reported
 * back on that request. The reported status comes from whichever thread is active, and the stored
 * status is used only when neither is.
 */
package oracle.cha.target;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.server.CHAAgentRequest;

public class FTETarget extends Target
{
  private static final Logger logger =
      Logger.getLogger(FTETarget.class.getPackage().getName());
  private static final String CHA_USER = "CHA";
  private static final String ODS_NAME = "ORACLE";
  private static final int MAX_RESTART = 5;
  private static final int MIN_RESTART_INTERVAL_MSEC = 120000; // 2 min
  private static final int MAX_RESTART_INTERVAL_MSEC = 900000; // 15 min

  /**
   * Each thread sees only the target it last set here.
   */
  private static ThreadLocal<Target> targetForThread = new ThreadLocal<Target>();

  public static Target getTargetForThread()
  {
    return targetForThread.get();
  }

  /**
   * note: we don't clean this up, we just keep over-writing it
   */
  void setTargetForThread()
  {
    targetForThread.set(this);
  }

  /**
   * Reported only when neither thread is active.
   */
  private volatile Target.STATUS status = Target.STATUS.TERMINATED;
  MonitoringThread monThread = null;
  DynamicCalibrationThread dynamicCalibThread = null;
  /**
   * restartCount and restartInterval together drive the back-off; resetRestartCount clears both.
   */
  private volatile int restartCount = 0;
  private volatile int restartInterval = 0;

  protected FTETarget(String typeIn, String nameIn, String homeIn)
  {
    super(typeIn, nameIn, homeIn);
  }

  void resetRestartCount()
  {
    restartCount = 0;
    restartInterval = 0;
  }

  /**
   * Expects monThread to be set, because it is dereferenced after the discovery checks. After a
   * clean exit, monitoring restarts at once and the attempt is not counted. After a failed exit,
   * the count grows and the previous interval is slept first. Example: failures one to five sleep
   * 0, 120000, 240000, 480000 and 900000 ms, since doubling 480000 is capped at 900000; the sixth
   * failure resets the count and restarts nothing.
   */
  protected synchronized void restartMonitoringIfNeeded()
  {
    if(!isDiscovered || !monitoringEnabled)
      return;

    if(!monThread.exitedSuccessfully())
    {
      restartCount++;
      if(restartCount > MAX_RESTART)
      {
        resetRestartCount();
        return;
      }

      // wait for the restart interval
      try
      {
        if(restartInterval > 0)
          Thread.sleep(restartInterval);
      }
      catch (InterruptedException e)
      {
        logger.log(Level.WARNING, e.toString(), e);
      }
      restartInterval = restartInterval == 0 ?
        MIN_RESTART_INTERVAL_MSEC : Math.min(restartInterval*2, MAX_RESTART_INTERVAL_MSEC);
    }
    logger.info("restarting monitoring attempt : " + restartCount);
    startMonitoring(null);
  }

  @Override
  protected synchronized void startMonitoring(CHAAgentRequest req)
  {
    String errorMsg = null;
    
    // Both checks run, so when both threads are active the monitoring message wins.
    if(dynamicCalibThread != null && dynamicCalibThread.getStatus() != TaskThread.STATUS.STOPPED)
    {
      errorMsg = "Dynamic calibration is in progress. Unable to start monitoring.";
    }
    if(monThread != null && monThread.getStatus() != TaskThread.STATUS.STOPPED)
    {
      // Internal restarts, which pass a null request, return silently and log nothing if
      // monitoring is already active.
      if (req == null)
        return;
      errorMsg = "Monitoring already started.";
    }

    if(errorMsg != null)
    {
      logger.warning(errorMsg);
      if (req != null)
      {
        // Code 1 reports failure to the requester; stopMonitoring reports 0 when there is nothing
        // to stop.
        appendResult(req, 1, errorMsg);
        req.notifyCompletion();
      }
      return;
    }

    logger.log(Level.INFO, "start monitoring {0}:{1} model:{2}",
        new Object[]{type, getUniqName(), getCurrentModel()});
    monThread = new MonitoringThread(this);
    monThread.startThread(req);
  }

  @Override
  protected void stopMonitoring(CHAAgentRequest req)
  {
    if(monThread == null)
    {
      if (req != null)
      {    	  
        appendResult(req, 0, null);
        req.notifyCompletion();
      }
      return;
    }
    logger.log(Level.INFO, "stop monitoring {0} : {1}",
        new Object[]{type, getUniqName()});
    // Stopping does not wait for the thread; the monitoring thread is handed the request to
    // complete.
    monThread.setStopping(req);
  }

  @Override
  public synchronized void startDynamicCalibration(String modelName)
  {

    if (dynamicCalibThread != null
        && dynamicCalibThread.getStatus() != TaskThread.STATUS.STOPPED)
    {
      throw new RuntimeException("Dynamic calibration already started.");
    }
    // A monitoring thread that is STOPPING does not block calibration.
    if (monThread != null)
    {
      TaskThread.STATUS status = monThread.getStatus();
      if (status != TaskThread.STATUS.STOPPED
          && status != TaskThread.STATUS.STOPPING)
      {
        throw new RuntimeException("Monitoring is in progress. Unable to start dynamic calibration.");
      }
    }

    // Blocks the caller until the calibration thread ends, then closes the model. An interrupt
    // ends the wait early and leaves the model open for the calibration thread, which still uses it.
    currentModel = modelName;
    openModel();

    dynamicCalibThread = new DynamicCalibrationThread(model);
    dynamicCalibThread.startThread();
    // calibration always runs synchronously
    try
    {
      dynamicCalibThread.join();
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag so the caller can still see it.
      Thread.currentThread().interrupt();
      return;
    }
    model.close();
  }

  public void stopDynamicCalibration()
  {
    if (dynamicCalibThread == null)
      return;
    // Only signals the calibration thread and does not wait for it to end.
    dynamicCalibThread.setStopping();
  }

  final private static String CLOSE_INCIDENTS_SQL =
      "SELECT decision_name FROM "
      + "TABLE(cha_util.recover_incidents(?,?,?))";

  @Override
  void setStatus(STATUS statusIn)
  {
    status = statusIn;
  }

  @Override
  public STATUS getStatus()
  {
    // Monitoring status takes precedence, then calibration, then the stored status.
    Target.STATUS s = getThreadStatus(monThread);
    if (s != Target.STATUS.STOPPED)
      return s;

    s = getThreadStatus(dynamicCalibThread);
    if (s != Target.STATUS.STOPPED)
      return s;

    return status;
  }

  private Target.STATUS getThreadStatus(TaskThread th)
  {
    if (th == null)
      return Target.STATUS.STOPPED;
    Target.STATUS retStatus = null;

    switch (th.getStatus())
    {
    case  STOPPED             :
      retStatus = Target.STATUS.STOPPED;
      break;
    case  STARTING            :
      retStatus = Target.STATUS.STARTING;
      break;
    case  STARTED             :
      retStatus = Target.STATUS.STARTED;
      break;
    case  RUNNING             :
      // RUNNING is the one state whose result depends on the thread asked: MONITORING for the
      // monitoring thread, CALIBRATING for the calibration thread.
      if (th == monThread)
        retStatus = Target.STATUS.MONITORING;
      else if (th == dynamicCalibThread)
        retStatus = Target.STATUS.CALIBRATING;
      else
        throw new RuntimeException("unknown thread");
      break;
    case  STOPPING            :
      retStatus = Target.STATUS.STOPPING;
      break;
    default                   :
      throw new RuntimeException("unknown status: " + th.getStatus());
    }
    return retStatus;
  }
}
