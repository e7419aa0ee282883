/*
 * Stand-in for the MGMTDB server's JDBC driver: takes jdbc:mgmtdb:<h2 part> URLs and opens H2
 * (a file in automatic mixed mode, so that chactl and ochad share it, kept open while the process
 * that opened it runs; or a tcp: server), creates the CHA schema and
 * this stand-in's procedures on first open, and makes the repository's SQL run unchanged on H2.
 */
package mgmtdb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MgmtdbDriver implements Driver
{
  private static final String PREFIX = "jdbc:mgmtdb:";
  private static final String H2_USER = "sa";
  private static final Pattern TABLE_FUNCTION = Pattern.compile("(?i)TABLE\\s*\\(\\s*([\\w.]+\\s*\\([^()]*\\))\\s*\\)");
  private static final Pattern NAMED_ARGUMENT = Pattern.compile("\\w+\\s*=>\\s*");
  private static final Pattern BLOCK = Pattern.compile("(?is)^\\s*begin\\s+(.*?);\\s*end;\\s*$");

  static
  {
    try
    {
      DriverManager.registerDriver(new MgmtdbDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String h2Url = "jdbc:h2:" + url.substring(PREFIX.length());
    if (!h2Url.matches("jdbc:h2:(mem|tcp|ssl):.*") && !h2Url.toUpperCase().contains("AUTO_SERVER"))
      h2Url += ";AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1";
    Connection conn = DriverManager.getConnection(h2Url, H2_USER, "");
    createSchema(conn);
    return (Connection) wrap(conn, Connection.class);
  }

  /** Synchronized so that connections of one process opening a new repository at once create it once. */
  private static synchronized void createSchema(Connection conn) throws SQLException
  {
    try (Statement st = conn.createStatement())
    {
      ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'MGMTDB_STATE'");
      rs.next();
      if (rs.getInt(1) == 0)
      {
        st.execute("RUNSCRIPT FROM 'classpath:/oracle/cha/cha_schema.sql'");
        st.execute("RUNSCRIPT FROM 'classpath:/mgmtdb/mgmtdb.sql'");
      }
    }
  }

  /** The forms the repository's SQL uses that H2 writes otherwise. */
  static String rewrite(String sql)
  {
    sql = TABLE_FUNCTION.matcher(sql).replaceAll("$1");
    sql = NAMED_ARGUMENT.matcher(sql).replaceAll("");
    return BLOCK.matcher(sql).replaceAll("CALL $1");
  }

  /**
   * Rewrites the SQL a connection prepares, and turns an out parameter registered as a STRUCT
   * into an ARRAY that is read back as a Struct of its elements. Closing a connection releases the
 * locks its session holds.
   */
  private static Object wrap(Object target, Class<?> iface)
  {
    Set<Integer> structParams = new HashSet<Integer>();
    return Proxy.newProxyInstance(MgmtdbDriver.class.getClassLoader(), new Class<?>[] {iface}, (proxy, method, args) ->
    {
      String name = method.getName();
      if (name.equals("close") && target instanceof Connection && !((Connection) target).isClosed())
        ((Connection) target).createStatement().execute("DELETE FROM mgmtdb_lock WHERE session_id = SESSION_ID()");
      if ((name.equals("prepareStatement") || name.equals("prepareCall")) && args[0] instanceof String)
        args[0] = rewrite((String) args[0]);
      if (name.equals("registerOutParameter") && args.length == 3 && (Integer) args[1] == Types.STRUCT)
      {
        structParams.add((Integer) args[0]);
        ((CallableStatement) target).registerOutParameter((Integer) args[0], Types.ARRAY);
        return null;
      }
      Object ret = invoke(target, method, args);
      if (name.equals("prepareCall"))
        return wrap(ret, CallableStatement.class);
      if (name.equals("getObject") && args.length == 1 && structParams.contains(args[0]) && ret != null)
        return struct((Object[]) ((Array) ret).getArray());
      return ret;
    });
  }

  private static Object invoke(Object target, Method method, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }

  private static Struct struct(Object[] attrs)
  {
    return (Struct) Proxy.newProxyInstance(MgmtdbDriver.class.getClassLoader(), new Class<?>[] {Struct.class},
                                           (proxy, method, args) -> method.getName().equals("getAttributes") ? attrs : null);
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion()
  {
    return 1;
  }

  @Override
  public int getMinorVersion()
  {
    return 0;
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  @Override
  public Logger getParentLogger()
  {
    return Logger.getLogger(MgmtdbDriver.class.getName());
  }
}
