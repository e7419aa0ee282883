package oracle.cha.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.cha.config.CHAConstants;
import oracle.cha.server.CHAAgentRequest;
import oracle.cha.target.Target;

/**
 * The monitoring status of the cluster's hosts and of the databases, from the answers of ochad.
 */
class CompositeCHAStatus
{
   /** A monitored cluster or database: its hosts, its instances and its model. */
   static class GlobalTarget
   {
      private final List<String> m_hosts = new ArrayList<String>();
      private final List<String> m_instances = new ArrayList<String>();
      private String m_model = null;

      Collection<String> getHosts()
      {
         return m_hosts;
      }

      Collection<String> getInstances()
      {
         return m_instances;
      }

      String getModel()
      {
         return m_model;
      }
   }

   private final GlobalTarget m_cluster = new GlobalTarget();
   private final Map<String, GlobalTarget> m_dbs = new TreeMap<String, GlobalTarget>();

   /** Only the targets that monitor are counted. */
   CompositeCHAStatus(List<CHAAgentRequest.Result> results)
   {
      for (CHAAgentRequest.Result res : results)
      {
         if (!Target.STATUS.MONITORING.name().equals(res.targetStatus))
            continue;
         GlobalTarget tgt = CHAConstants.COMPSTR_CW.equals(res.compType) ?
            m_cluster : m_dbs.computeIfAbsent(res.container, k -> new GlobalTarget());
         tgt.m_hosts.add(res.host);
         if (res.instance != null)
            tgt.m_instances.add(res.instance);
         tgt.m_model = res.model;
      }
   }

   GlobalTarget getCluster()
   {
      return m_cluster;
   }

   Map<String, GlobalTarget> getDBs()
   {
      return m_dbs;
   }
}
