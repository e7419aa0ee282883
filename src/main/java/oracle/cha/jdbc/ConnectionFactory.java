package oracle.cha.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.GIMRComponent;
import oracle.cluster.util.NotExistsException;

/**
 * Opens the connections of chactl and ochad to the management database. An ochad thread that
 * found the database down waits in waitOnline() until setOnline() says it is back, or a minute.
 */
public class ConnectionFactory
{
  private static final Logger s_logger = Logger.getLogger(ConnectionFactory.class.getPackage().getName());
  private static final long OFFLINE_WAIT_MSEC = 60000;
  private static final ConnectionFactory s_instance = new ConnectionFactory();

  public static ConnectionFactory getInstance()
  {
    return s_instance;
  }

  public Connection getConnection() throws SQLException
  {
    try
    {
      CHAMgmtdbUtil util = new CHAMgmtdbUtil();
      return DriverManager.getConnection(util.getMgmtdbURL(GIMRComponent.CHA),
                                         util.getUser(GIMRComponent.CHA), util.getPassword(GIMRComponent.CHA));
    }
    catch (SoftwareModuleException | NotExistsException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  public synchronized void waitOnline()
  {
    try
    {
      wait(OFFLINE_WAIT_MSEC);
    }
    catch (InterruptedException e)
    {
      s_logger.log(Level.WARNING, "interrupted while waiting for the MGMTDB", e);
    }
  }

  public synchronized void setOnline()
  {
    notifyAll();
  }
}
