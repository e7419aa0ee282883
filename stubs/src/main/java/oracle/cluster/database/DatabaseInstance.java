/* Stand-in for the cluster software's DatabaseInstance. */
package oracle.cluster.database;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.server.Node;
import oracle.ops.mgmt.nodeapps.NodeException;

public class DatabaseInstance
{
  private final String m_name;
  private final Node m_node;
  private final boolean m_running;

  DatabaseInstance(String name, String node, boolean running)
  {
    m_name = name;
    m_node = new Node(node);
    m_running = running;
  }

  public String getUserAssignedName() throws InstanceException
  {
    return m_name;
  }

  public Node node() throws NodeException
  {
    return m_node;
  }

  public boolean isRunning() throws SoftwareModuleException
  {
    return m_running;
  }
}
