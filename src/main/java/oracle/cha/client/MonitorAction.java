/*
 * Runs the chactl "monitor" command for the noun "cluster" or "database": execute dispatches on
 * the noun, each path validates its options, picks a model and asks CHAResource to start
 * monitoring. The model comes from -model, else from the current model reported by SaveConfig,
 * else from the default OS or database model. The database path first rejects old versions and
 * estimates repository retention, then registers the database, requires it to be running, and
 * warns when retention will fall below target. An AlreadyMonitoredException is tolerated when
 * SaveConfig reports that its configuration was updated, so re-running with a new model or -force
 * is not treated as a failure.
 */
package oracle.cha.client;

import java.util.logging.Logger;

import oracle.cha.config.CHAConstants;
import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.target.Model;
import oracle.cluster.cha.CHAException;
import oracle.cluster.cha.CHAFactory;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.Database;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.database.DatabaseInstance;
import oracle.cluster.util.AlreadyMonitoredException;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.has.ClusterUtil;
import oracle.ops.mgmt.has.ClusterUtilException;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * Class that implements "monitor" function of chactl
 */
class MonitorAction extends Action {
  
   private static final Logger s_logger = Logger.getLogger(MonitorAction.class.getName());

   /**
    * Chooses both the usage text and the execution path; an empty noun prints usage for both nouns
    * but is rejected by execute.
    */
   private String noun;

   public MonitorAction(String noun)
   {
       this.noun = noun;
   }

   @Override
   void usage()
   {
      if (noun.isEmpty() || noun.equals("cluster"))
         Output.msg("chactl monitor cluster [-model <model_name> [-force]]");
      if (noun.isEmpty() || noun.equals("database"))
         Output.msg("chactl monitor database -db <db_unique_name>\n" +
                    "                        [-model <model_name> [-force]]");
   }

   /**
    * execute the "monitor" command
    */
   public void execute() throws FrameworkException
   {
      if (noun.equals("cluster"))
        executeCluster();
      else if (noun.equals("database"))
        executeDatabase();
      else
         // invalid noun
         throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
    }

   private void executeDatabase() throws FrameworkException
   {
      s_logger.fine("In monitor action executeDatabase");

      // -db is required, and only -db, -model and -force are accepted.
      checkMandatoryOptions(Options.DB);
      checkSupportedOptions(Options.DB, Options.MODEL, Options.FORCE);
     
      String dbName = Options.DB.getVal();
      String modelName = Options.MODEL.getVal();
      boolean force = Options.FORCE.isOptSet();
      boolean lowRetention;
      Database db;

      try
      {
         DatabaseFactory dbf = DatabaseFactory.getInstance();
         Version version = dbf.getSupportedDatabaseVersion(dbName);
         if (Version.isPre11204(version))
           throw new
             FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.UNSUPPORTED_DB_VERSION, true));

         db = dbf.getDatabase(dbName, version);
         // Retention is checked before any registration, so a retention under 24 hours aborts
         // without registering the database.
         lowRetention = checkLowRetention(db);
      }
      catch (SoftwareModuleException | NotExistsException e)
      {
         throw new
           FrameworkException(MessageBundle.getMessage(CLSCHMsgID.CHA_MONITOR_DB_FAILED, true,
                                                       new Object[]{dbName}), e);
      }

      // Built before registration so that getCurrentModel can supply the model and isUpdated can
      // decide how to treat an already monitored database.
      SaveConfig config = new SaveConfig(true, modelName, force, CHAConstants.COMPSTR_DB, dbName);

      try
      {
         // Registration comes before the running check, so a stopped database is still registered
         // and the command ends by raising the WILL_MONITOR message.
         CHAFactory.getInstance().getCHA().registerDB4Monitor(dbName);
         
         if (! db.isRunning())
           throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.WILL_MONITOR, false));
         
         CHAResource chares = new CHAResource();
         // Fallback order: explicit -model, then the saved current model, then the default
         // database model.
         if (modelName == null)
         {
            if (config.getCurrentModel() != null)
               modelName = config.getCurrentModel();
            else
               modelName = Model.getDefaultDBModelName();
         }
         chares.monitorDB(dbName, modelName);
         // The low-retention result only triggers a warning after monitoring has started; it does
         // not stop monitoring.
         if (lowRetention)
           Output.msg(m_msgBndl.getMessage(CLSCHMsgID.LOW_RETENTION, true));

	 s_logger.fine("End: monitor CHA");
      }
      catch (AlreadyMonitoredException e)
      {
         // Already being monitored is an error only when SaveConfig reports no configuration
         // change.
         if (!config.isUpdated())
            throw new FrameworkException(true, MessageBundle.getMessage(CLSCHMsgID.CHA_MONITOR_DB_FAILED, true,
                                                                        new Object[]{dbName}), e);
      }
      catch (SoftwareModuleException | NotExistsException e)
      {
         throw new FrameworkException(true, MessageBundle.getMessage(CLSCHMsgID.CHA_MONITOR_DB_FAILED, true,
                                                                     new Object[]{dbName}), e);
      }
   }

  /**
   * Estimates retention hours as tablespace size / space per target per hour / target count, using
   * integer division; e.g. 72000 / 100 / 10 = 72 hours, which is low if the target retention is
   * 168. Returns false when there are no targets, which also avoids dividing by zero.
   */
  private boolean checkLowRetention(Database db)
    throws FrameworkException, SoftwareModuleException
  {
     RetentionInfo retInfo = new RetentionInfo();
     long numTgt = retInfo.getActualTargets();
     long spaceTotal = retInfo.getTablespaceSize();
     long spacePerTgtPerHr = retInfo.getSpacePerTargetPerHour();
     long targetRetention = retInfo.getTargetRetention();
    
     // Each running instance of the database about to be monitored adds one target to the current
     // count.
     for (DatabaseInstance inst : db.instances())
       if (inst.isRunning())
         numTgt++;

     if (numTgt == 0)
       return false;

     long newRetention = spaceTotal/spacePerTgtPerHr/numTgt;

     // minimum retention is 24 hours
     if (newRetention < 24)
       throw new
         FrameworkException(true,
                            MessageBundle.getMessage(CLSCHMsgID.MONITOR_MIN_RETENTION, true, 
                                              new Object[]{24}));

     return newRetention < targetRetention;
  }

   private void executeCluster() throws FrameworkException
   {
      s_logger.fine("In monitor action executeHost");
      // No option is mandatory for the cluster; only -model and -force are accepted.
      checkSupportedOptions(Options.MODEL, Options.FORCE);

      String modelName = Options.MODEL.getVal();
      boolean force = Options.FORCE.isOptSet();

      SaveConfig config = null;

      try
      {
         ClusterUtil cu = new ClusterUtil();
         // The cluster name identifies the cluster component in SaveConfig, as dbName does for the
         // database path.
         String clName = cu.getClusterName();

         CHAResource chares = new CHAResource();

         config = new SaveConfig(true, modelName, force, CHAConstants.COMPSTR_CW, clName);

         // Same fallback as the database path, ending with the default OS model.
         if (modelName == null)
         {
            if (config.getCurrentModel() != null)
               modelName = config.getCurrentModel();
            else
               modelName = Model.getDefaultOSModelName();
         }

         chares.monitor(modelName);
	 s_logger.fine("End: monitor CHA");
      }
      catch (AlreadyMonitoredException ase)
      {
         // Tolerated when SaveConfig reports an update, otherwise reported as a cluster monitoring
         // failure.
         if (!config.isUpdated())
            throw new FrameworkException(true, m_msgBndl.getMessage(CLSCHMsgID.CHA_MONITOR_HOST_FAILED_ON_CLUSTER, true), ase);
      }
      catch (CHAException ce)
      {
         throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.CHA_MONITOR_HOST_FAILED_ON_CLUSTER, true), ce);
      }
      catch (ClusterUtilException cue)
      {
         throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.CHA_MONITOR_HOST_FAILED_ON_CLUSTER, true), cue);
      }
   }
}
