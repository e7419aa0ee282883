package oracle.cha.client;

import com.phm.embedded.process.InsufficientDataPointsException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.impl.config.Attributes;
import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.target.Model;
import oracle.cha.target.StaticCalibrationThread;
import oracle.cha.target.Target;
import oracle.cha.util.CHAUtil;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.has.ClusterUtil;
import oracle.ops.mgmt.has.ClusterUtilException;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 *  This class implements the action to start a calibration.
 */
class CalibrateAction extends Action {

  /**
   * Logger for writing log messages.
   */
  private final static Logger s_logger = Logger.getLogger(CalibrateAction.class.getName());
  
  /**
   * Offline data set name used for static calibration.
   */
  private final static String offlineDataSetName = "CalibrationJDBC";
  
  
  /**
   * Name of the global lock taken on the management database connection, so that only one static
   * calibration runs at a time.
   */
  private final static String LOCK_NAME = "calibration lock";
  /**
   * Noun-- either cluster or database
   */
  private String noun;

  /**
   * Constructor
   * @param noun the noun supplied to the calibrate verb.
   */
  public CalibrateAction(String noun)
  {
    this.noun = noun;
  }
  
  @Override
  void usage() 
  {
    System.out.print( "chactl calibrate {cluster|database -db <db_unique_name>}\n"+
        "                 -model <model_name> [-force]\n"+
        "                 [-timeranges \"start=<time_stamp>,end=<time_stamp>,...\"]\n"+
        "                 [-kpiset \"name=<kpi_name> min=<val> max=<val>,...\"]\n"+
        "    WHERE:\n"+
        "        -timeranges \"start=<time_stamp>,end=<time_stamp>,...\" :\n"+
        "             Timestamp must be in format 'YYYY-MM-DD HH24:MI:SS'\n"
    );
    System.out.print(KPI.getUsage());
  }

  /**
   * Calibrate a model for the cluster or for a database.
   */
  @Override
  public void execute() throws FrameworkException 
  {
    // Nouns are compared exactly and case-sensitively; any other noun, including an empty one, is
    // a syntax error.
    if(noun.equals("cluster")) {
      executeCluster(); 
    }
    else if(noun.equals("database")) {
      executeDatabase(); 
    }
    else {
      throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true)) ;
    }
  }
  
  private void executeDatabase() throws FrameworkException {
    checkMandatoryOptions(Options.DB, Options.MODEL);
    checkSupportedOptions(Options.DB, Options.MODEL, Options.INCLUDE, Options.FORCE, Options.KPISET, Options.TIMERANGES);
    
    String dbName = Options.DB.getVal();
 
    try {
      // Called only to validate the database, and the result is discarded; only a module failure
      // stops the calibration.
      DatabaseFactory.getInstance().getSupportedDatabaseVersion(dbName); 
    } 
    catch (NotExistsException e) {
      // An unknown database is calibrated anyway.
    } catch (SoftwareModuleException e) {
      s_logger.log(Level.SEVERE, e.toString(), e) ;
      throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.CALIBRATE_ERROR, true)) ;
    } 
    
    calibrate(Target.TYPE_INST, dbName);
  }
  
  private void executeCluster() throws FrameworkException {
    checkMandatoryOptions(Options.MODEL);
    checkSupportedOptions(Options.MODEL, Options.INCLUDE, Options.FORCE, Options.KPISET, Options.TIMERANGES);
    
    try {
      // A cluster model is calibrated against host targets, with the cluster name as the container
      // name.
      calibrate(Target.TYPE_HOST, (new ClusterUtil()).getClusterName());
    } 
    catch(ClusterUtilException e) {
      s_logger.log(Level.SEVERE, "Unable to get clustername", e);
      throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.CALIBRATE_ERROR, true));
    }
  }
  
  private void calibrate(String tgtType, String containerName) throws FrameworkException {
    String modelName = Options.MODEL.getVal();
    String oldModelName  = Options.INCLUDE.getVal();
    String kpiSet = Options.KPISET.getVal();
    String timeRanges = Options.TIMERANGES.getVal();
    boolean force = Options.FORCE.isOptSet();
  
    // The value "dyn" for -timeranges switches to dynamic calibration, which skips the
    // existing-model check, -force, -include and -kpiset.
    if("dyn".equals(timeRanges)) {
      Target target = Target.getTarget(tgtType, containerName, CHAUtil.getLocalHost());
      target.startDynamicCalibration(modelName);
    }
    else {
      Model model = Model.getModel(modelName);

      // A model that already has this name is rejected unless -force is given.
      if(model != null && !force)
        throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.MODEL_ALREADY_EXISTS,
                                                              true, new Object[] {modelName}));
      else {
        RetentionInfo.assertBaseModelSpace();    
        staticCalibration(kpiSet, timeRanges, modelName, oldModelName, tgtType, containerName);                                      
      } 
    }
  }
  
  /**
   * This function starts a static calibration.
   * 
   * @param kpiSet KPI set name. 
   * @param timeRanges Time ranges. 
   * @param modelName New model name. 
   * @throws FrameworkException If an error occurs.
   */
  private void  staticCalibration(String kpiSet,
                                  String timeRanges,
                                  String modelName,
                                  String oldModelName,
                                  String type,
                                  String containerName) throws FrameworkException
  {
    Model model = null;

    s_logger.log(Level.INFO, "calibrating model: "+modelName);
    
    List<KPI> kpiList = null;
    // When an option is absent its list stays null and a placeholder text is kept instead, so the
    // model attributes set below are never null.
    if(kpiSet != null)
      kpiList = KPI.parseKPI(kpiSet, (type.equals(Target.TYPE_HOST)));
    else
      kpiSet = "not specified";   
    
    List<Timestamp> startTime = null;     
    List<Timestamp> stopTime = null;  
    
    if(timeRanges != null) {
      startTime = new LinkedList<Timestamp>();
      stopTime = new LinkedList<Timestamp>();
      // Fills startTime and stopTime in parallel, one entry per range.
      QueryCalibration.parseTimeRanges(timeRanges, startTime, stopTime);
    }
    else {
      timeRanges = "not specified";
    }
    
    try (Connection conn = getMGMTDBConnection()) {
      // Fails at once, instead of waiting, when another calibration holds the lock.
      if(!CHAUtil.getGlobalLock(conn, LOCK_NAME))
        throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.ALREADY_CALIBRATING, true));
      
      String compType = Target.getCompType(type);
      
      boolean update = true;
      // Without -include, the default model for the component type is cloned and update is false;
      // with it, the named model is the base and update is true.
      if(oldModelName == null) {
        oldModelName = Model.getDefaultModelName(compType);
        update = false;
      }
      
      Model oldModel = Model.getModel(oldModelName, compType);
      model = oldModel.clone(modelName, update);
      // All models must have somes metadata telling how they were generated.
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      model.setAttribute(Attributes.CAL_OS, CHAUtil.getOS());
      model.setAttribute(Attributes.CAL_TARGET_NAME, containerName);
      // Locale.ENGLISH keeps the date in ASCII digits whatever the default locale is.
      model.setAttribute(Attributes.CAL_DATE, df.format(new Date()));
      
      // All models must have some metadata telling 
      // where the data came from for the calibration. 
      model.setAttribute(Attributes.CAL_DATA_TIME_RANGES, timeRanges);
     
      // All models must have some metadata telling 
      // what kpis were used in the kpi set.
      model.setAttribute(Attributes.CAL_KPI, kpiSet);

      // The model is saved only when calibration succeeded; on any failure the clone is left
      // unsaved, and the finally block still closes it.
      startStaticCalibration(model, update, kpiList, startTime, stopTime, containerName);
      model.save();
    } catch (SQLException e) {
      s_logger.log(Level.SEVERE, e.toString(), e) ;
      throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.CALIBRATE_ERROR, true)) ;
    } finally {
      // model is still null here when the lock or the cloning failed before it was assigned.
      if (model != null) model.close();
    }

    s_logger.info("model updated.");
  }
  
  
  /**
   * This function runs the static calibration thread and waits for it to finish. 
   * 
   * @param model
   * @param kpiList List of key performance indictors to use (non historical performance metrics)
   * and there corresponding min and maximums
   * @param startTime List of starting time stamps for calibration.
   * @param stopTime List of ending time stamps for calibration.
   * @throws FrameworkException If an error occurs.
   */
  public synchronized void startStaticCalibration(Model model,
                                                  boolean update,
                                                  List<KPI> kpiList,
                                                  List<Timestamp> startTime,
                                                  List<Timestamp> stopTime,
                                                  String containerName) throws FrameworkException { 
    // Static calibration always reads from this single offline data set.
    List<String> dataSets = new LinkedList<String>();
    dataSets.add(CalibrateAction.offlineDataSetName);
    
    StaticCalibrationThread staticCalibThread = new StaticCalibrationThread(model, 
                                                                            update,
                                                                            dataSets, 
                                                                            kpiList,
                                                                            startTime,
                                                                            stopTime,
                                                                            containerName);
    staticCalibThread.startThread();
    
    try {
      // Blocks until the calibration thread ends; an interrupt is only logged, and the result
      // checks below still run.
      staticCalibThread.join();
    } catch (InterruptedException e) {
      s_logger.log(Level.WARNING, e.toString(), e);
    }
    
    Throwable th = staticCalibThread.getException();
    // Insufficient data is reported with the counted points; any other error is logged here and
    // reported through the generic failure below.
    if (th instanceof InsufficientDataPointsException) {
      // Supply user with a more user friendly error message
      // indicating the number of data points required for calibration.
      InsufficientDataPointsException ie = (InsufficientDataPointsException) th;
      throw new FrameworkException(MessageBundle.getMessage( CLSCHMsgID.INSUFFICIENT_CALIB_DATA, true, 
          new Object[] {ie.getNumDataPoints(), QueryCalibration.CALIBRATION_DATA_POINTS} ));
    }
    else if (th != null) {
      s_logger.log(Level.SEVERE, th.toString(), th) ;
    }
    
    // Failure is decided by the thread's exit status, not by whether it recorded an exception.
    if (!staticCalibThread.exitedSuccessfully()) {
      throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.CALIBRATE_ERROR, true)) ;
    }
  }
}
