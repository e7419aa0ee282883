/*
 * One shared factory that hands out a new configuration object on each call, bound to the caller's
 * connection, which the factory does not close.
 */
package oracle.cha.config;

import java.sql.Connection;

public class CHAConfigFactory
{
  private static final CHAConfigFactory s_instance = new CHAConfigFactory();

  public static CHAConfigFactory getInstance()
  {
    return s_instance;
  }

  /** The configuration to read. */
  public CHAConfig getConfig(Connection conn)
  {
    return new CHAConfig(conn);
  }

  /** The configuration to change. */
  public CHAHandleConfig handleConfig(Connection conn)
  {
    return new CHAHandleConfig(conn);
  }
}
