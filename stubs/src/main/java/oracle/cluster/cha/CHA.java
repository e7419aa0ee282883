/*
 * Stand-in for the cluster software's CHA resource: it runs on the nodes listed as cha.nodes, and
 * the databases registered for monitoring are listed as cha.databases in the state file.
 */
package oracle.cluster.cha;

import oracle.cluster.common.ClusterConfig;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.crs.CRSResource;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.server.Node;
import oracle.cluster.util.NotExistsException;

public class CHA
{
  private static final String REGISTERED = "cha.databases";

  public boolean isRunning(Node node) throws CHAException
  {
    return crsResource().isRunning(node);
  }

  public CRSResource crsResource() throws CHAException
  {
    return new CRSResource("cha.nodes");
  }

  public void registerDB4Monitor(String dbName) throws CHAException, NotExistsException
  {
    register(dbName, true);
  }

  public void unregisterDB4Monitor(String dbName) throws CHAException, NotExistsException
  {
    register(dbName, false);
  }

  private void register(String dbName, boolean add) throws CHAException, NotExistsException
  {
    try
    {
      DatabaseFactory.getInstance().getSupportedDatabaseVersion(dbName);
      ClusterConfig.update(REGISTERED, dbName, add);
    }
    catch (NotExistsException e)
    {
      throw e;
    }
    catch (SoftwareModuleException e)
    {
      throw new CHAException(e.getMessage());
    }
  }
}
