/*
 * Carries chactl requests to the ochad agent on the same host and interprets the results for each
 * target. The cluster methods use the cluster name as the container and the database methods use
 * the database name. The status methods wrap the results in a CompositeCHAStatus. Every call goes
 * through send, which opens its own socket, writes one serialized CHAAgentRequest and reads one
 * back, taking its result list. No state is kept between calls.
 */
package oracle.cha.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.cha.config.CHAConstants;
import oracle.cha.server.CHAAgentRequest;
import oracle.cha.server.CHADDriver;
import oracle.cha.target.Target;
import oracle.cha.util.CHAUtil;
import oracle.cluster.cha.CHAException;
import oracle.cluster.server.Node;
import oracle.cluster.util.AlreadyMonitoredException;
import oracle.cluster.util.AlreadyUnmonitoredException;
import oracle.ops.mgmt.nodeapps.NodeException;

/**
 * chactl's link to ochad: each call sends one request to ochad's port and reads it back done.
 */
class CHAResource
{
   private static final Logger s_logger = Logger.getLogger(CHAResource.class.getName());

   void monitor(String modelName) throws AlreadyMonitoredException, CHAException
   {
      monitor(CHAConstants.COMPSTR_CW, CHAUtil.getClusterName(), modelName);
   }

   void monitorDB(String dbName, String modelName) throws AlreadyMonitoredException, CHAException
   {
      monitor(CHAConstants.COMPSTR_DB, dbName, modelName);
   }

   void unmonitor() throws AlreadyUnmonitoredException, CHAException
   {
      unmonitor(CHAConstants.COMPSTR_CW, CHAUtil.getClusterName());
   }

   void unmonitorDB(String dbName) throws AlreadyUnmonitoredException, CHAException
   {
      unmonitor(CHAConstants.COMPSTR_DB, dbName);
   }

   CompositeCHAStatus getStatus() throws CHAException
   {
      return new CompositeCHAStatus(send(CHAAgentRequest.Action.STATUS, null, null, null));
   }

   /** The status of the targets on these nodes. */
   CompositeCHAStatus getStatus(List<Node> nodes) throws CHAException
   {
      // All statuses are fetched and then filtered by host name. A result is added once for each
      // matching node, so a node listed twice duplicates its results, and an empty node list gives
      // an empty status.
      List<CHAAgentRequest.Result> results = new ArrayList<CHAAgentRequest.Result>();
      try
      {
         for (CHAAgentRequest.Result res : send(CHAAgentRequest.Action.STATUS, null, null, null))
            for (Node node : nodes)
               if (node.getName().equals(res.host))
                  results.add(res);
      }
      catch (NodeException e)
      {
         // Node.getName may throw NodeException, which is passed on as a CHAException with the
         // same message.
         throw new CHAException(e.getMessage());
      }
      return new CompositeCHAStatus(results);
   }

   private void monitor(String compType, String container, String modelName)
      throws AlreadyMonitoredException, CHAException
   {
      // Results with status 0 are skipped, and the first failing result decides the outcome, so
      // later results are not examined. A failure on a target still MONITORING means it was
      // already monitored, and any other failure is a general CHAException. An empty or
      // all-success list returns normally.
      for (CHAAgentRequest.Result res : send(CHAAgentRequest.Action.MONITOR, compType, container, modelName))
      {
         if (res.status == 0)
            continue;
         if (Target.STATUS.MONITORING.name().equals(res.targetStatus))
            throw new AlreadyMonitoredException(res.message);
         throw new CHAException(res.message);
      }
   }

   private void unmonitor(String compType, String container) throws AlreadyUnmonitoredException, CHAException
   {
      // This is the mirror of monitor: a failure on a target that is not MONITORING means it was
      // already unmonitored, while a failure on a target still MONITORING is a general
      // CHAException.
      for (CHAAgentRequest.Result res : send(CHAAgentRequest.Action.UNMONITOR, compType, container, null))
      {
         if (res.status == 0)
            continue;
         if (!Target.STATUS.MONITORING.name().equals(res.targetStatus))
            throw new AlreadyUnmonitoredException(res.message);
         throw new CHAException(res.message);
      }
   }

   private List<CHAAgentRequest.Result> send(CHAAgentRequest.Action action, String compType, String container,
                                            String modelName) throws CHAException
   {
      CHAAgentRequest req = new CHAAgentRequest(action, compType, container, modelName);
      // The address is always loopback on ochad's port, so only the agent on this host is reached,
      // and try-with-resources closes the socket after the reply is read.
      try (Socket sock = new Socket(InetAddress.getLoopbackAddress(), CHADDriver.getPort()))
      {
         ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
         out.writeObject(req);
         // ObjectOutputStream buffers its output. Without this flush the request might never reach
         // ochad, and the read below would block.
         out.flush();
         return ((CHAAgentRequest) new ObjectInputStream(sock.getInputStream()).readObject()).getResults();
      }
      catch (IOException | ClassNotFoundException e)
      {
         // I/O errors and unknown reply classes are logged and reported to the user as ochad not
         // answering.
         s_logger.warning("ochad request failed: " + e);
         throw new CHAException("ochad is not answering: " + e.getMessage());
      }
   }
}
