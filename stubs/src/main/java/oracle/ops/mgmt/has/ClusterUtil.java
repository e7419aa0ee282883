/* Stand-in for the cluster software's ClusterUtil: reads the cluster name from its state file. */
package oracle.ops.mgmt.has;

import oracle.cluster.common.ClusterConfig;
import oracle.cluster.common.SoftwareModuleException;

public class ClusterUtil
{
  public String getClusterName() throws ClusterUtilException
  {
    try
    {
      return ClusterConfig.get("cluster.name");
    }
    catch (SoftwareModuleException e)
    {
      throw new ClusterUtilException(e.getMessage());
    }
  }
}
