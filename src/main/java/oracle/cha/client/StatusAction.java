/*
 * Runs the status subcommand and prints which hosts and databases the monitoring service currently
 * covers. execute turns the noun into a database-only or cluster-only mode and checks the -db
 * value. It then confirms the service is running, either on the node named by the node option or
 * on at least one cluster node. Next it fetches one CompositeCHAStatus from CHAResource and hands
 * it to printHost and printDB. StatusDescription sorts the nodes of the service's CRS resource by
 * their per-node state, and execute uses only its running-node list.
 */
package oracle.cha.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.resources.CLSCHMsgID;
import oracle.cluster.cha.CHA;
import oracle.cluster.cha.CHAException;
import oracle.cluster.cha.CHAFactory;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.crs.CRSException;
import oracle.cluster.crs.CRSResource;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.database.DatabaseInstance;
import oracle.cluster.database.InstanceException;
import oracle.cluster.server.Node;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.nls.MessageBundle;
import oracle.ops.mgmt.nodeapps.NodeException;

class StatusAction extends Action
{
    private static final Logger s_logger = Logger.getLogger (StatusAction.class.getName());

    /**
     * Subcommand word: "database", "cluster" or the empty string; execute rejects any other value
     * with INVALID_SYNTAX.
     */
    private String noun;
    private boolean dbOnly = false;  // chactl status database only
    private boolean hostOnly = false; // chactl status cluster
    /**
     * Value of -db, or null. It is accepted only with the database noun, and printDB uses it to
     * limit output to one database.
     */
    private String dbName;
    /**
     * Set from -verbose; adds the model name and instance lists to the printed lines.
     */
    private boolean verbose;

    public StatusAction(String noun)
    {
        this.noun = noun;
    }

    @Override
    void usage()
    {
        Output.msg("chactl status [cluster|database [-db <db_unique_name>]] [-verbose]");
    }

    @Override
    public void execute() throws FrameworkException
    {
        s_logger.fine ("In status action executeCHA");

        // An empty noun sets neither flag, so both host and database sections are printed.
        if (noun.equals ("database"))
        {
            dbOnly = true;
        }
        else if (noun.equals ("cluster"))
        {
            hostOnly = true;
        }
        else if (!noun.isEmpty())
        {   // ignore empty string. No noun passed but it might have options.
            throw new FrameworkException (m_msgBndl.getMessage (CLSCHMsgID.INVALID_SYNTAX, true));
        }

        checkSupportedOptions (
                Options.DB,
                Options.VERBOSE);

        // Null when no node value was given. This choice drives the rest of execute: node-scoped
        // checks and status when set, cluster-wide otherwise.
        String nodeName = Options.NODE.getVal();
        dbName = Options.DB.getVal();
        verbose = Options.VERBOSE.isOptSet();

        // Rejects -db with any noun other than database, for example "status cluster -db x" or a
        // bare "status -db x".
        if (!dbOnly && dbName != null)
        {
            throw new FrameworkException (m_msgBndl.getMessage (CLSCHMsgID.INVALID_SYNTAX, true));
        }

        // check if the database unique name is valid
        try {
            if (dbName != null)
            {
                // Called only as an existence check and the returned version is discarded. A
                // NotExistsException becomes the NO_DATABASE message naming dbName.
                DatabaseFactory.getInstance().getSupportedDatabaseVersion(dbName);
            }
        }
        catch (NotExistsException ne) {
            throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.NO_DATABASE, true, new Object[]{dbName}));
        } catch (SoftwareModuleException e) {
            s_logger.log(Level.SEVERE, e.toString(), e);
            throw new FrameworkException (m_msgBndl.getMessage (CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
        }

        CHA chaService;
        try
        {
            CHAFactory chaFactory = CHAFactory.getInstance();
            chaService = chaFactory.getCHA();
            Node node = null;
            if (null != nodeName)
            {
                // The node is resolved once here and reused for the isRunning check and for the
                // single-node status list below.
                node = getNode (nodeName);
            }

            if (null != nodeName)
            {
                // When the service is not running on the requested node, a message is printed and
                // the method returns normally, with no exception.
                if (!chaService.isRunning (node))
                {
                    Output.msg (m_msgBndl_Prkf.getMessage ("1151", false, new Object[] {nodeName}));
                    return;
                }
            }
            else
            {
                // Cluster-wide case: the service's CRS resource is split by node state. Only nodes
                // in the RUNNING_ON_NODE state count, so a cluster where every node is starting or
                // stopping prints the not-running message and returns.
                StatusDescription statDescr =
                    new StatusDescription (chaService.crsResource());
                List<Node> runningNodesList = statDescr.getRunningNodes();
                s_logger.fine ("number of running nodes " + runningNodesList.size());
                if (runningNodesList.isEmpty())
                {
                    Output.msg (m_msgBndl_Prkf.getMessage ("1121", false));
                    return;
                }
            } /* if run status */

            // ccs is assigned only when getStatus returns, and chaExc only when it throws. The
            // exception is held and reported after the printing block as STATUS_ERROR.
            CompositeCHAStatus ccs = null;
            CHAException chaExc = null;
            CHAResource cha = new CHAResource ();
            try
            {
                if (null != nodeName)
                {
                    // run status on host
                    s_logger.fine ("Status for node " + nodeName);
                    // getStatus takes a list, so the single requested node is wrapped in a
                    // one-element list.
                    ArrayList<Node> nodeList = new ArrayList<Node>();
                    nodeList.add (node);
                    ccs = cha.getStatus (nodeList);
                }
                else
                {
                    // run status on cluster
                    s_logger.fine ("Status for cluster");
                    ccs = cha.getStatus ();
                }
            } /* status on cluster nodes */
            catch (CHAException che)
            {
                s_logger.fine ("CHAException caught");
                chaExc = che;
            }

            // print whatever status was retrieved, then report any error
            if (null != ccs)
            {
                s_logger.fine ("Start: status CHA output");
                // dbOnly suppresses the host section and hostOnly suppresses the database section.
                if (!dbOnly)
                {
                    printHost (ccs , verbose);
                }

                if (!hostOnly)
                {
                    printDB(ccs, verbose);
                }
                s_logger.fine ("End: status CHA output");
            }
            if (null != chaExc)
            {
                s_logger.severe("CHA error while retrieving the status.");
                // Thrown as FrameworkException rather than CHAException, so the outer CHAException
                // handler below does not catch it a second time.
                throw new FrameworkException(
                    MessageBundle.getMessage(
                        CLSCHMsgID.STATUS_ERROR,
                        false,
                        new Object[]{chaExc.getMessage()}));
            }
        } /* try connect to CHA service */
        catch (CHAException e)
        {
            // Every failure type from the outer block maps to the same STATUS_ERROR message,
            // carrying the underlying exception's message text.
            s_logger.severe("CHAException occurred in executeCHA.");
            throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.STATUS_ERROR, false, new Object[]{e.getMessage()}));
        }
        catch (CRSException e)
        {
            s_logger.severe("CRSException occurred in executeCHA.");
            throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.STATUS_ERROR, false, new Object[]{e.getMessage()}));
        }
        catch (NotExistsException e)
        {
            s_logger.severe("NotExistsException occurred in executeCHA.");
            throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.STATUS_ERROR, false, new Object[]{e.getMessage()}));
        }
        catch (SoftwareModuleException e)
        {
            s_logger.severe("SoftwareModuleException occurred in executeCHA.");
            throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.STATUS_ERROR, false, new Object[]{e.getMessage()}));
        }
    }

    /**
     * Joins the cluster target's host names with ", ". With no hosts it prints NOT_MONITORING_HOST
     * and stops. Otherwise it prints one line, with the model name added when verbose is set.
     */
    private void printHost(CompositeCHAStatus ccs, boolean verbose)
    {
        CompositeCHAStatus.GlobalTarget cluster = ccs.getCluster();
        String hosts = concat(cluster.getHosts());
        if (hosts.isEmpty())
        {
                Output.msg(m_msgBndl.getMessage (CLSCHMsgID.NOT_MONITORING_HOST, false));
            return;
        }
        if (verbose)
        {
            Output.msg(MessageBundle.getMessage (CLSCHMsgID.MONITORING_HOST_MODEL, false, new Object[] {hosts, cluster.getModel()} ));
        }
        else
        {
            Output.msg(MessageBundle.getMessage (CLSCHMsgID.MONITORING_HOST, false, new Object[] {hosts}));
        }
    }

    /**
     * An empty database map reports "not monitoring" either for the requested -db name or in
     * general. With -db set, it prints that database's model and one line per instance. Without
     * -db, verbose prints one line per database, and non-verbose prints a single line listing all
     * database names.
     */
    private void printDB(CompositeCHAStatus ccs, boolean verbose)
    {
        Map<String,CompositeCHAStatus.GlobalTarget> map = ccs.getDBs();
        if (map.isEmpty())
        {
            if (this.dbName != null)
                Output.msg(MessageBundle
                    .getMessage(CLSCHMsgID.NOT_MONITORING_DB, false, new Object [] { this.dbName }));
            else
                Output.msg(m_msgBndl.getMessage(CLSCHMsgID.NOT_MONITORING_DBS, false));
            return;
        }
        if (this.dbName != null)
        {
            // Exact key lookup. A name that is not in the map reports NOT_MONITORING_DB even when
            // other databases are being monitored.
            CompositeCHAStatus.GlobalTarget db = map.get(this.dbName);
            if (db == null)
            {
                Output.msg(MessageBundle
                    .getMessage(CLSCHMsgID.NOT_MONITORING_DB, false, new Object [] { this.dbName }));
                return;
            }
            Output.msg(MessageBundle
                .getMessage(CLSCHMsgID.MONITORING_DB_MODEL, false, new Object [] { this.dbName, db.getModel() }));
            // Instances and hosts are paired by position, so the first instance is printed with
            // the first host. The loop follows the instance list, which requires the host
            // collection to have at least as many entries as the instance list, or itHost.next()
            // throws NoSuchElementException.
            Iterator<String> itHost = db.getHosts().iterator();
            Iterator<String> itInst = db.getInstances().iterator();
            while (itInst.hasNext())
            {
                Output.msg(MessageBundle
                    .getMessage(CLSCHMsgID.MONITORING_INST_NODE, false, new Object [] { itInst.next(), itHost.next() }));
            }
        }
        else if (verbose)
        {
            // Databases appear in the iteration order of the map returned by getDBs.
            for (String dbName : map.keySet())
            {
                CompositeCHAStatus.GlobalTarget db = map.get(dbName);
                Output.msg(MessageBundle
                    .getMessage(
                        CLSCHMsgID.MONITORING_DB_INST_MODEL,
                        false,
                        new Object [] { dbName, concat(db.getInstances()), db.getModel() } ));
            }
        }
        else
        {
            Output.msg(MessageBundle.getMessage(CLSCHMsgID.MONITORING_DB, false, new Object [] { concat(map.keySet()) } ));
        }
    }

    /**
     * Joins items with ", ", for example ["a","b","c"] gives "a, b, c". An empty collection
     * returns "" because the builder is only created on the first item.
     */
    private String concat(Collection<String> list)
    {
        StringBuilder sb = null;
        for (String item : list)
        {
            if (sb == null)
                sb = new StringBuilder();
            else
                sb.append(", ");
            sb.append(item);
        }
        if (sb == null)
            return "";
        return sb.toString();
    }

    /**
     * Utility class to abstract the node-specific nature of a stateful
     * resource attributes (the running nodes).
     *
     */
    private class StatusDescription
    {
        /**
         * Sorts each node of the resource's per-node status map into one of six lists by its
         * state. A state outside those six is logged as a warning and the node is left out of
         * every list.
         */
        private StatusDescription(CRSResource resource) throws CRSException
        {
            Map<Node, CRSResource.ResourceStatusOnNode> statusMap = resource.fetchStatusByNodes();
            for (Map.Entry<Node, CRSResource.ResourceStatusOnNode> entry : statusMap.entrySet())
            {
                s_logger.log(Level.FINE, "StatusOnNode: node {0}, value: {1}", new Object[] {entry.getKey(), entry.getValue()});
                if (entry.getValue() == CRSResource.ResourceStatusOnNode.RUNNING_ON_NODE)
                    runningOn.add(entry.getKey());
                else if (entry.getValue() == CRSResource.ResourceStatusOnNode.STARTING_ON_NODE)
                    startingOn.add(entry.getKey());
                else if (entry.getValue() == CRSResource.ResourceStatusOnNode.STOPPING_ON_NODE)
                    stoppingOn.add(entry.getKey());
                else if (entry.getValue() == CRSResource.ResourceStatusOnNode.NOT_RUNNING_ON_NODE)
                    notRunningOn.add(entry.getKey());
                else if (entry.getValue() == CRSResource.ResourceStatusOnNode.CLEANING_ON_NODE)
                    cleaningOn.add(entry.getKey());
                else if (entry.getValue() == CRSResource.ResourceStatusOnNode.UNKNOWN_ON_NODE)
                    unknownOn.add(entry.getKey());
                else
                {
                    s_logger.log(Level.WARNING, "Bad StatusOnNode: node {0}, value: {1}",
                            new Object[] {entry.getKey(), entry.getValue()});
                }
            }
        }

        /**
         * These lists are filled only by the constructor, and the getters return the live lists.
         */
        private List<Node> runningOn = new ArrayList<> ();
        private List<Node> startingOn = new ArrayList<> ();
        private List<Node> stoppingOn = new ArrayList<> ();
        private List<Node> notRunningOn = new ArrayList<> ();
        private List<Node> cleaningOn = new ArrayList<> ();
        private List<Node> unknownOn = new ArrayList<> ();

        /**
         * The name builders start empty and grow only through the put methods, as comma-separated
         * text.
         */
        private StringBuilder runningNames = new StringBuilder();
        private StringBuilder stoppingNames = new StringBuilder();
        private StringBuilder notRunningNames = new StringBuilder();

        List<Node> getRunningNodes()
        {
            return runningOn;
        }
        List<Node> getStoppingNodes()
        {
            return stoppingOn;
        }
        List<Node> getNotRunningNodes()
        {
            return notRunningOn;
        }

        String getRunningNames()
        {
            return runningNames.toString();
        }
        String getStoppingNames()
        {
            return stoppingNames.toString();
        }
        String getNotRunningNames()
        {
            return notRunningNames.toString();
        }

        boolean isRunning(Node node)
        {
            return runningOn.contains(node);
        }

        boolean isStopping(Node node)
        {
            return stoppingOn.contains(node);
        }

        /**
         * Appends the node's name to the running builder if the node is running, else to the
         * stopping builder if it is stopping. Every other case goes to the not-running builder,
         * including starting, cleaning, unknown or unlisted nodes. The separator is a bare comma,
         * for example "n1,n2".
         */
        void put(Node node) throws NodeException
        {
            if (runningOn.contains(node))
            {
                if (runningNames.length() > 0)
                    runningNames.append(',');
                runningNames.append(node.getName());
            }
            else if (stoppingOn.contains(node))
            {
                if (stoppingNames.length() > 0)
                    stoppingNames.append(',');
                stoppingNames.append(node.getName());
            }
            else
            {
                if (notRunningNames.length() > 0)
                    notRunningNames.append(',');
                notRunningNames.append(node.getName());
            }
        }

        /**
         * Works the same way as put(Node), but classifies by the instance's hosting node and
         * appends the instance's user-assigned name instead of the node name.
         */
        void put(DatabaseInstance inst) throws NodeException, InstanceException
        {
            Node node = inst.node();
            String instName = inst.getUserAssignedName();
            if (runningOn.contains(node))
            {
                if (runningNames.length() > 0)
                    runningNames.append(',');
                runningNames.append(instName);
            }
            else if (stoppingOn.contains(node))
            {
                if (stoppingNames.length() > 0)
                    stoppingNames.append(',');
                stoppingNames.append(instName);
            }
            else
            {
                if (notRunningNames.length() > 0)
                    notRunningNames.append(',');
                notRunningNames.append(instName);
            }
        }
    }  // class StatusDescription
}
