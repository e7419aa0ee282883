/* Stand-in for the cluster software's DatabaseFactory: the databases of its state file. */
package oracle.cluster.database;

import java.util.Properties;

import oracle.cluster.common.ClusterConfig;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.cluster.Version;

public class DatabaseFactory
{
  private static final DatabaseFactory s_instance = new DatabaseFactory();

  public static DatabaseFactory getInstance() throws SoftwareModuleException
  {
    return s_instance;
  }

  public Version getSupportedDatabaseVersion(String dbName) throws NotExistsException, SoftwareModuleException
  {
    return new Version(lookup(ClusterConfig.load(), dbName, "version"));
  }

  public Database getDatabase(String dbName, Version version) throws NotExistsException, SoftwareModuleException
  {
    Properties props = ClusterConfig.load();
    lookup(props, dbName, "version");
    return new Database(ClusterConfig.list(props, "db." + dbName + ".instances"));
  }

  private static String lookup(Properties props, String dbName, String what) throws NotExistsException
  {
    if (!ClusterConfig.list(props, "databases").contains(dbName))
      throw new NotExistsException("database " + dbName + " does not exist");
    return props.getProperty("db." + dbName + "." + what, "").trim();
  }
}
