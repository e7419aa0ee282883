package oracle.cha.config;

import oracle.cha.util.CHAUtil;

/**
 * The cluster's configuration for monitoring its hosts.
 */
public class CHACluster
{
  protected final CHATargetRWI m_target;

  CHACluster(CHATargetRWI target)
  {
    m_target = target;
  }

  /** An unset monitor flag follows CHAUtil.monitorByDefault(). */
  public boolean isMonitored()
  {
    Boolean monitor = m_target.isMonitored();
    return monitor != null ? monitor : CHAUtil.monitorByDefault();
  }

  /** Null when no model is set. */
  public String getCurrentModel()
  {
    return m_target.getModelName();
  }
}
