package oracle.cha.target;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread that runs one task: STOPPED, then STARTING, STARTED, RUNNING, STOPPING and STOPPED
 * again. It records the exception that ended the task and whether the task ended successfully.
 */
public abstract class TaskThread extends Thread
{
  private static final Logger s_logger = Logger.getLogger(TaskThread.class.getPackage().getName());

  public enum STATUS
  {
    STOPPED, STARTING, STARTED, RUNNING, STOPPING
  }

  private volatile STATUS m_status = STATUS.STOPPED;
  private volatile Throwable m_exception = null;
  private volatile boolean m_success = false;

  public STATUS getStatus()
  {
    return m_status;
  }

  public Throwable getException()
  {
    return m_exception;
  }

  public boolean exitedSuccessfully()
  {
    return m_success;
  }

  public void startThread()
  {
    m_status = STATUS.STARTING;
    start();
  }

  /** Asks the task to end; a task that waits is woken. */
  public void setStopping()
  {
    if (m_status != STATUS.STOPPED)
      m_status = STATUS.STOPPING;
    interrupt();
  }

  protected boolean isStopping()
  {
    return m_status == STATUS.STOPPING;
  }

  /** Sleeps, but ends at once when the task is asked to stop. */
  protected void pause(long msec)
  {
    try
    {
      if (!isStopping())
        Thread.sleep(msec);
    }
    catch (InterruptedException e)
    {
      s_logger.fine("pause interrupted");
    }
  }

  @Override
  public void run()
  {
    if (m_status == STATUS.STARTING)
      m_status = STATUS.STARTED;
    try
    {
      if (m_status == STATUS.STARTED)
        m_status = STATUS.RUNNING;
      task();
      m_success = true;
    }
    catch (Throwable t)
    {
      s_logger.log(Level.SEVERE, getClass().getSimpleName() + " failed: " + t, t);
      m_exception = t;
    }
    finally
    {
      m_status = STATUS.STOPPED;
      exited();
    }
  }

  protected abstract void task() throws Exception;

  /** Runs on the thread once it is STOPPED. */
  protected void exited()
  {
  }
}
