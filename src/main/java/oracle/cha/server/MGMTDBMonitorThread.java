/*
 * Runs a loop, on a local management database only, that keeps asking the native layer for the
 * database's state and marks the shared connection factory online each time the call returns.
 * Another thread ends the loop through setStopping, and the flag is checked before each attempt.
 */
package oracle.cha.server;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.impl.nativesystem.ManagementDatabaseException;
import oracle.cha.jdbc.ConnectionFactory;
import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

public class MGMTDBMonitorThread extends Thread {
  private static final Logger s_logger =
      Logger.getLogger(MGMTDBMonitorThread.class.getPackage().getName());
  /**
   * volatile so that a value written by setStopping in another thread is seen by the loop.
   */
  private volatile boolean m_isStopping = false;

  public void setStopping()
  {
    m_isStopping = true;
  }

  @Override
  public void run()
  {
    try {
      // A remote database, or a failed lookup of where it runs, ends the thread before any
      // monitoring starts.
      if(new CHAMgmtdbUtil().isRemote())
        return;
    }
    catch(SoftwareModuleException | NotExistsException e)
    {
      s_logger.log(Level.SEVERE,e.toString(), e);
      return;
    }
    while (!m_isStopping) {
      ConnectionFactory connFactory = ConnectionFactory.getInstance();
      try {
        String[] result = CHADDriver.s_native.monitorManagementDatabase();
        s_logger.info("MGMTDB host: " + result[0]);
        connFactory.setOnline();
      } catch(ManagementDatabaseException e){
        s_logger.info("MGMTDB is not online");
      }
      catch (Exception e) {
        // log exception and continue
        s_logger.log(Level.WARNING, "Exception: " + e.toString(), e);
        // Only unexpected exceptions pause one second before the next attempt; an interrupt during
        // the pause is logged and the loop goes on.
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e2) {
          s_logger.warning("interrrupted");
        }
      }
    }
  }
}
