/*
 * Cluster configuration plus the database's name, taken from the target's container name when the
 * object is built.
 */
package oracle.cha.config;

import oracle.cha.impl.config.CHAGlobalTargetRW;

/**
 * A database's configuration for monitoring its instances.
 */
public class CHADatabase extends CHACluster
{
  private final String m_dbName;

  CHADatabase(CHAGlobalTargetRW target)
  {
    super(target);
    m_dbName = target.getContainerName();
  }

  public String getDBName()
  {
    return m_dbName;
  }
}
