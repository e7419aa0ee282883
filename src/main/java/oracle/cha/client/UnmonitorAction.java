/*
 * Runs the unmonitor subcommand for a database, and also provides a static cluster variant.
 * unmonitorDatabase resolves the database and, if it exists, unregisters it from the monitoring
 * service. It always removes the name from the saved configuration, and it stops live monitoring
 * only when the database is running. The static methods take only arguments, so other code can
 * call them without an instance.
 */
package oracle.cha.client;

import java.util.logging.Logger;

import oracle.cha.config.CHAConstants;
import oracle.cha.resources.CLSCHMsgID;
import oracle.cluster.cha.CHAException;
import oracle.cluster.cha.CHAFactory;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.Database;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.util.AlreadyUnmonitoredException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.has.ClusterUtil;
import oracle.ops.mgmt.has.ClusterUtilException;
import oracle.ops.mgmt.nls.MessageBundle;

public class UnmonitorAction extends Action {
    private static final Logger s_logger  =
            Logger.getLogger(UnmonitorAction.class.getName());
    private String noun;

    public UnmonitorAction(String noun) {
        this.noun = noun;
    }

    @Override
    void usage() {
       Output.msg("chactl unmonitor database -db <db_unique_name>");
    }

    @Override
    public void execute () throws FrameworkException {
        // "database" is the only noun dispatched; every other noun is rejected with
        // INVALID_SYNTAX.
        if (noun.equals("database"))
        {
            executeDatabase ();
        } else {
            throw new FrameworkException (
                m_msgBndl.getMessage (CLSCHMsgID.INVALID_SYNTAX, true));
        }
    }

    private void executeDatabase () throws FrameworkException
    {
        s_logger.fine ("In unmonitor action executeDatabase");

        // -db is required and is the only option allowed.
        checkMandatoryOptions (Options.DB);
        checkSupportedOptions (Options.DB);

        String dbName = Options.DB.getVal();
        unmonitorDatabase(dbName);
    }

    public static void unmonitorDatabase (String dbName) throws FrameworkException
    {
        // db stays null when the name is not found. The unregistration and the live unmonitor are
        // then skipped, but the config update still runs.
        Database db = null;
        try {
            DatabaseFactory  dbf = DatabaseFactory.getInstance();
            db = dbf.getDatabase(dbName, dbf.getSupportedDatabaseVersion(dbName));
        }
        catch (NotExistsException e) {/* not really expected */} 
        catch (SoftwareModuleException e)
        {
            // A failed lookup other than not-found stops the method before any config change,
            // reporting CHA_UNMONITOR_DB_FAILED for the name.
            throw new FrameworkException (MessageBundle.getMessage(CLSCHMsgID.CHA_UNMONITOR_DB_FAILED, true,
                    new Object[] { dbName }), e );            
        }
        
        try
        {
            if (db != null)
                CHAFactory.getInstance().getCHA().unregisterDB4Monitor (dbName);
            CHAResource cha = new CHAResource ();
            // Update the DB list in config file
            new SaveConfig(Boolean.FALSE, null, false, CHAConstants.COMPSTR_DB, dbName);
            // Live monitoring is stopped only for a running database; a stopped one is just
            // unregistered and removed from the config.
            if (db != null && db.isRunning())
            {
                cha.unmonitorDB(dbName);
            }
            s_logger.fine ("End: unmonitor CHA");
        }
        catch (AlreadyUnmonitoredException | SoftwareModuleException | NotExistsException e)
        {
            // Every failure in the unregister/config/unmonitor sequence maps to the same
            // CHA_UNMONITOR_DB_FAILED message, with the cause attached.
            throw new FrameworkException (
                    true, MessageBundle.getMessage (CLSCHMsgID.CHA_UNMONITOR_DB_FAILED, true, new Object[] { dbName }), e );            
        }
    }

    private void executeCluster () throws FrameworkException 
    {
        s_logger.fine ("In unmonitor action executeHost");

        checkSupportedOptions();

        unmonitorCluster();
    }

    /**
     * Removes the cluster name from the saved configuration before calling unmonitor, so the
     * config is already updated if unmonitor then throws.
     */
    public static void unmonitorCluster () throws FrameworkException 
    {
        try {

                ClusterUtil clusterUtil = new ClusterUtil();
                String clName = clusterUtil.getClusterName();
              // Update the Cluster name in config file
              new SaveConfig(Boolean.FALSE,null,false, CHAConstants.COMPSTR_CW, clName);
    
              CHAResource cha = new CHAResource ();
              cha.unmonitor ();
              s_logger.fine ("End: unmonitor CHA");
        }
        catch (AlreadyUnmonitoredException  ase)
        {
            // An already-unmonitored cluster uses the constructor with the leading true flag. CHA
            // and cluster-name failures use the plain form with the same message.
            throw new FrameworkException (true, 
                m_msgBndl.getMessage (CLSCHMsgID.CHA_UNMONITOR_HOST_FAILED_ON_CLUSTER, true), ase);
        }
        catch (CHAException ce) 
        {
            throw new FrameworkException (
                m_msgBndl.getMessage (CLSCHMsgID.CHA_UNMONITOR_HOST_FAILED_ON_CLUSTER, true), ce);
        }
        catch (ClusterUtilException cue) 
        {
            throw new FrameworkException (
                m_msgBndl.getMessage (CLSCHMsgID.CHA_UNMONITOR_HOST_FAILED_ON_CLUSTER, true), cue);
        }
    }

}
