/* Stand-in for the cluster software's Cluster: reads the local node from its state file. */
package oracle.ops.mgmt.cluster;

import oracle.cluster.common.ClusterConfig;
import oracle.cluster.common.SoftwareModuleException;

public class Cluster
{
  public static String getLocalNode() throws ClusterException
  {
    try
    {
      return ClusterConfig.get("node.local");
    }
    catch (SoftwareModuleException e)
    {
      throw new ClusterException(e.getMessage());
    }
  }
}
