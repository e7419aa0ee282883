/*
 * Shows the monitoring configuration held in the management database, chosen by the noun given to
 * the config verb. The execute method checks the noun and the -db option first, then opens one
 * connection and reads the configuration through the factory. It takes one of three paths: one
 * database's monitoring state and model, the cluster's state and model, or a comma-separated list
 * of monitored databases when the noun is empty. Syntax, missing-element and SQL failures end in a
 * FrameworkException carrying a bundled message, and the connection is closed on every path once
 * opened.
 */
package oracle.cha.client;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.config.CHACluster;
import oracle.cha.config.CHAConfig;
import oracle.cha.config.CHAConfigFactory;
import oracle.cha.config.CHADatabase;
import oracle.cha.config.CHANoElementException;
import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.target.Model;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * This class implements the action for the config command.
 */
class ConfigAction extends Action {
	
  /**
   * Logger for writing messages.
   */
  private final static Logger s_logger = Logger.getLogger(ConfigAction.class.getName());

  /**
   * Noun supplied
   */
  private String noun;
  
  /**
   * Constructor
   * @param noun the noun supplied to the config verb.
   */
  public ConfigAction(String noun)
  {
    this.noun = noun;
  }
  
  /**
   * Indicate how to use this class
   */
  @Override
  void usage() 
  {
    Output.msg("chactl config [cluster|database -db <dbname>]");
  }

  /**
   * Show the CHA configuration.
   * @throws FrameworkException
   */
  @Override
  public void execute() throws FrameworkException 
  {
    // The two flags are set from the noun and are never both true. An empty noun leaves both false
    // and selects the database listing.
    boolean dbOnly = false;
    boolean clustOnly = false;
    String dbName = null;
    
    s_logger.finest("In config action execute");
    if(noun.equals("database")) {
      dbOnly = true; 
    }
    else if(noun.equals("cluster")) {
      clustOnly = true; 
    }
    else if(!noun.isEmpty()) {
      throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true)) ;
    }
    
    // -db is the only option accepted here, whatever the noun.
    checkSupportedOptions(Options.DB);     
    dbName = Options.DB.getVal();
    
    // -db is accepted only with the database noun. Giving it with cluster or with no noun is a
    // syntax error.
    if(!dbOnly && dbName != null) 
      throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true)) ;
     
    Connection oracleConn = null;
    try 
    {
    	oracleConn = getMGMTDBConnection();
      CHAConfigFactory chaconffact = CHAConfigFactory.getInstance();
      CHAConfig chaconf = chaconffact.getConfig(oracleConn);
      List<CHADatabase> chdblist = null;
      boolean monitored = false;
      String curModel="";
        
      if(dbOnly && dbName != null) 
      {    	
        try {
          CHADatabase chdb = chaconf.getDatabase(dbName);
          monitored = chdb.isMonitored();
          curModel = chdb.getCurrentModel();
          if (monitored)
            Output.msg(m_msgBndl.getMessage(CLSCHMsgID.MONITORING_ENABLED, false)); 
          else
            Output.msg(m_msgBndl.getMessage(CLSCHMsgID.MONITORING_DISABLED, false)); 
          // A null or empty current model means the database uses the default database model, so
          // that name is shown instead.
          if (curModel == null || curModel.length() == 0)
            Output.msg(MessageBundle.getMessage(CLSCHMsgID.MONITORING_MODEL, false, new Object[] {Model.getDefaultDBModelName()}));
          else
            Output.msg(MessageBundle.getMessage(CLSCHMsgID.MONITORING_MODEL, false, new Object[] {curModel}));
        }
        catch (CHANoElementException chane) {
          // A database missing from the configuration is logged at INFO level only, and the user
          // gets the CONFIG_DB_FAIL message naming it.
          s_logger.log(Level.INFO, "Database '{0}' is not configured with cha", dbName);
          throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.CONFIG_DB_FAIL, true, new Object[] {dbName}));
        }
      } 
      else if(clustOnly) {
        CHACluster clust;
        try {
          clust = chaconf.getCluster();
        }
        catch (CHANoElementException chane) { 
          throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.CLUSTER_NOT_MONITOR, true)); 
        }
        monitored = clust.isMonitored();
        curModel = clust.getCurrentModel();
        if (monitored)
          Output.msg(m_msgBndl.getMessage(CLSCHMsgID.MONITORING_ENABLED, false)); 
        else
          Output.msg(m_msgBndl.getMessage(CLSCHMsgID.MONITORING_DISABLED, false)); 
        // As for a database, a null or empty model shows the default OS model name.
        if (curModel == null || curModel.length() == 0)
          Output.msg(MessageBundle.getMessage(CLSCHMsgID.MONITORING_MODEL, false, new Object[] {Model.getDefaultOSModelName()}));
        else
          Output.msg(MessageBundle.getMessage(CLSCHMsgID.MONITORING_MODEL, false, new Object[] {curModel}));
      } else if(dbOnly || clustOnly) {
        // Reached only for the database noun without -db, because a set clustOnly is always
        // handled by the branch above.
        throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
      } else {
        chdblist = chaconf.getDatabases();
        // An empty database list is an error, while a list with no monitored entries only prints
        // the same message below.
        if(chdblist.size() == 0)
          throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.MONITORING_NO_DATABASE, false)); 
        // The builder stays null until the first monitored database, so ", " goes only between
        // names. For example, monitored a and b with unmonitored c give "a, b".
        StringBuilder sb = null;
        for(CHADatabase db : chdblist) {
          if(db.isMonitored()) 
        	{
        		if(sb == null) {
          	    sb = new StringBuilder();
              } else {
          		  sb.append(", ");
              }
          	    sb.append(db.getDBName());
        	}
        }
        if(sb != null && sb.toString().length() != 0) {
          Output.msg(MessageBundle.getMessage(CLSCHMsgID.MONITORING_DATABASE, false, new Object[] {sb.toString()}));	
        } else {
    	  Output.msg(m_msgBndl.getMessage(CLSCHMsgID.MONITORING_NO_DATABASE, false)); 
        }
      }
   
      s_logger.finest("End: config CHA");
    
    } catch (FrameworkException fe) {
      throw fe;  
    } catch (SQLException sqle) {
    	s_logger.log(Level.SEVERE, sqle.toString(), sqle);
      throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
    } finally {
    	// A failure to close is only logged as a warning, so it cannot replace the result or
    	// exception of the work above.
    	try {
        if (oracleConn != null) {
        	s_logger.finest("About to close db connection");
        	oracleConn.close();
        }
    	}
      catch (SQLException sqle) {
    	  s_logger.log(Level.WARNING, sqle.toString(), sqle);
      }
    }
  }
       
  
}
