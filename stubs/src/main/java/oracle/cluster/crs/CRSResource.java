/* Stand-in for the cluster software's CRSResource: a resource running on the nodes one key lists. */
package oracle.cluster.crs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.cluster.cha.CHAException;
import oracle.cluster.common.ClusterConfig;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.server.Node;

public class CRSResource
{
  public enum ResourceStatusOnNode
  {
    RUNNING_ON_NODE, STARTING_ON_NODE, STOPPING_ON_NODE, NOT_RUNNING_ON_NODE, CLEANING_ON_NODE, UNKNOWN_ON_NODE
  }

  private final String m_key;

  public CRSResource(String key)
  {
    m_key = key;
  }

  public Map<Node, ResourceStatusOnNode> fetchStatusByNodes() throws CRSException
  {
    try
    {
      Properties props = ClusterConfig.load();
      List<String> running = ClusterConfig.list(props, m_key);
      Map<Node, ResourceStatusOnNode> ret = new LinkedHashMap<Node, ResourceStatusOnNode>();
      for (String node : ClusterConfig.list(props, "nodes"))
        ret.put(new Node(node), running.contains(node) ?
                ResourceStatusOnNode.RUNNING_ON_NODE : ResourceStatusOnNode.NOT_RUNNING_ON_NODE);
      return ret;
    }
    catch (SoftwareModuleException e)
    {
      throw new CRSException(e.getMessage());
    }
  }

  public boolean isRunning(Node node) throws CHAException
  {
    try
    {
      return fetchStatusByNodes().get(node) == ResourceStatusOnNode.RUNNING_ON_NODE;
    }
    catch (CRSException e)
    {
      throw new CHAException(e.getMessage());
    }
  }
}
