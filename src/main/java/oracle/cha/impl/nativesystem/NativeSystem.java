package oracle.cha.impl.nativesystem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.cha.jdbc.ConnectionFactory;
import oracle.cha.util.CHAUtil;

/**
 * What ochad learns from the system it runs on.
 */
public class NativeSystem
{
  private static final Logger s_logger = Logger.getLogger(NativeSystem.class.getPackage().getName());
  private static final long POLL_MSEC = 5000;

  private Boolean m_online = null;

  /**
   * Waits until the management database comes online or goes down (the first call answers at
   * once) and returns its host, or throws while it is down.
   */
  public synchronized String[] monitorManagementDatabase() throws ManagementDatabaseException, InterruptedException
  {
    while (true)
    {
      boolean online;
      try (Connection conn = ConnectionFactory.getInstance().getConnection())
      {
        online = true;
      }
      catch (SQLException e)
      {
        s_logger.fine("MGMTDB not reachable: " + e);
        online = false;
      }
      if (m_online == null || m_online != online)
      {
        m_online = online;
        if (!online)
          throw new ManagementDatabaseException("MGMTDB is not online");
        return new String[] {CHAUtil.getLocalHost()};
      }
      Thread.sleep(POLL_MSEC);
    }
  }
}
