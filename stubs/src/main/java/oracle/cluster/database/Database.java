/* Stand-in for the cluster software's Database: its instances, each "name:node:running". */
package oracle.cluster.database;

import java.util.ArrayList;
import java.util.List;

import oracle.cluster.common.SoftwareModuleException;

public class Database
{
  private final List<DatabaseInstance> m_instances = new ArrayList<DatabaseInstance>();

  Database(List<String> instances)
  {
    for (String inst : instances)
    {
      String[] parts = inst.split(":");
      m_instances.add(new DatabaseInstance(parts[0], parts[1], Boolean.parseBoolean(parts[2])));
    }
  }

  public List<DatabaseInstance> instances() throws SoftwareModuleException
  {
    return m_instances;
  }

  /** A database runs while any of its instances runs. */
  public boolean isRunning() throws SoftwareModuleException
  {
    for (DatabaseInstance inst : m_instances)
      if (inst.isRunning())
        return true;
    return false;
  }
}
