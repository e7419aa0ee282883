/*
 * Gives the management database's location from system properties. The constructor throws
 * NotExistsException when the URL property is unset. The URL is the same for every component, and
 * each component's user is its constant name in lower case.
 */
package oracle.cha.util;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.DatabaseException;
import oracle.cluster.database.GIMRComponent;
import oracle.cluster.util.NotExistsException;

/**
 * Where the management database is, from the settings oracle.cha.mgmtdb.url and
 * oracle.cha.mgmtdb.remote.
 */
public class CHAMgmtdbUtil
{
  private static final String PROPERTY_URL = "oracle.cha.mgmtdb.url";
  private static final String PROPERTY_REMOTE = "oracle.cha.mgmtdb.remote";

  private final String m_url;

  public CHAMgmtdbUtil() throws SoftwareModuleException, NotExistsException
  {
    // Read once, at construction.
    m_url = System.getProperty(PROPERTY_URL);
    if (m_url == null)
      throw new NotExistsException("the management database is not configured: " + PROPERTY_URL + " is not set");
  }

  public boolean isRemote()
  {
    // Read at each call; only "true", in any case, gives true, and an unset property gives false.
    return Boolean.parseBoolean(System.getProperty(PROPERTY_REMOTE));
  }

  public String getMgmtdbURL(GIMRComponent comp) throws DatabaseException, NotExistsException
  {
    return m_url;
  }

  public String getUser(GIMRComponent comp) throws DatabaseException, NotExistsException
  {
    return comp.name().toLowerCase();
  }

  public String getPassword(GIMRComponent comp) throws DatabaseException, NotExistsException
  {
    return "";
  }
}
