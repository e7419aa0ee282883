/*
 * Keeps a registry of targets on this node and dispatches requests of chactl to them. getTarget
 * creates an FTETarget the first time a key is asked for and returns that same object afterwards.
 * handleRequest chooses the targets a request names: every registered target for STATUS, the local
 * host for a cluster, or the database's running instances on this host. It sets the expected
 * answer count before each chosen target handles the request. Subclasses supply the monitoring
 * lifecycle and status.
 */
package oracle.cha.target;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.config.CHAConstants;
import oracle.cha.server.CHAAgentRequest;
import oracle.cha.util.CHAUtil;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.database.DatabaseInstance;

/**
 * A monitored target of this node: its host (in the cluster) or a database instance (in its
 * database). One target is kept per key; ochad runs the requests of chactl on them.
 */
public abstract class Target
{
  private static final Logger s_logger = Logger.getLogger(Target.class.getPackage().getName());

  public static final String TYPE_HOST = "HOST";
  public static final String TYPE_INST = "INSTANCE";
  /**
   * Poll interval while waiting for a previous monitor to stop.
   */
  private static final long STOP_WAIT_MSEC = 100;

  public enum STATUS
  {
    TERMINATED, STOPPED, STARTING, STARTED, MONITORING, CALIBRATING, STOPPING
  }

  /**
   * Guarded by Target.class; insertion order is kept, so STATUS answers list targets in creation
   * order.
   */
  private static final Map<String, Target> s_targets = new LinkedHashMap<String, Target>();

  /** TYPE_HOST or TYPE_INST. */
  protected final String type;
  /** The container: the cluster of a host, the database of an instance. */
  protected final String name;
  /** The host. */
  protected final String home;
  /**
   * Set once, in getTarget, right after construction.
   */
  protected String instance = null;
  protected volatile boolean isDiscovered = true;
  /**
   * Set by MONITOR and cleared by UNMONITOR; MonitoringThread restarts a failed monitor only while
   * it is true.
   */
  protected volatile boolean monitoringEnabled = false;
  protected volatile String currentModel = null;
  protected Model model = null;
  /**
   * Receives the per-signal details of every evaluated sample.
   */
  final DetailStore detailStore = new DetailStoreImpl();

  protected Target(String typeIn, String nameIn, String homeIn)
  {
    type = typeIn;
    name = nameIn;
    home = homeIn;
  }

  public static Target getTarget(String type, String container, String host)
  {
    return getTarget(type, container, host, null);
  }

  public static synchronized Target getTarget(String type, String container, String host, String instance)
  {
    // A null instance is part of the key as "null", e.g. "HOST cluster1 node1 null".
    String key = type + " " + container + " " + host + " " + instance;
    Target tgt = s_targets.get(key);
    if (tgt == null)
    {
      tgt = new FTETarget(type, container, host);
      tgt.instance = instance;
      s_targets.put(key, tgt);
    }
    return tgt;
  }

  public static String getCompType(String type)
  {
    return TYPE_HOST.equals(type) ? CHAConstants.COMPSTR_CW : CHAConstants.COMPSTR_DB;
  }

  public String getUniqName()
  {
    // E.g. "orcl:node1:orcl_1" for an instance, "cluster1:node1" for a host.
    return name + ":" + home + (instance == null ? "" : ":" + instance);
  }

  public String getCurrentModel()
  {
    return currentModel;
  }

  /**
   * Opens the current model; a model that does not exist yet starts as a fresh copy of the
   * default model of the component type.
   */
  void openModel()
  {
    String compType = getCompType(type);
    model = Model.getModel(currentModel, compType);
    if (model == null)
      model = Model.getModel(Model.getDefaultModelName(compType), compType).clone(currentModel, false);
    model.open();
  }

  /** Adds this target's answer to the request. */
  protected void appendResult(CHAAgentRequest req, int status, String msg)
  {
    // The answer carries the target's status at the moment it is added.
    req.addResult(new CHAAgentRequest.Result(status, msg, getCompType(type), name, home, instance, currentModel,
                                             getStatus().name()));
  }

  /**
   * Runs a request of chactl on the targets it names on this node, each of which completes it.
   */
  public static void handleRequest(CHAAgentRequest req)
  {
    List<Target> targets = new ArrayList<Target>();
    String host = CHAUtil.getLocalHost();
    if (req.getAction() == CHAAgentRequest.Action.STATUS)
    {
      synchronized (Target.class)
      {
        // A snapshot taken under the registry lock, so STATUS reaches every known target on this
        // node.
        targets.addAll(s_targets.values());
      }
    }
    else if (CHAConstants.COMPSTR_CW.equals(req.getCompType()))
    {
      targets.add(getTarget(TYPE_HOST, req.getContainer(), host));
    }
    else
    {
      try
      {
        DatabaseFactory dbf = DatabaseFactory.getInstance();
        String db = req.getContainer();
        // Only instances running on this host become targets.
        for (DatabaseInstance inst : dbf.getDatabase(db, dbf.getSupportedDatabaseVersion(db)).instances())
          if (inst.isRunning() && inst.node().getName().equals(host))
            targets.add(getTarget(TYPE_INST, db, host, inst.getUserAssignedName()));
      }
      catch (Exception e)
      {
        s_logger.log(Level.WARNING, e.toString(), e);
        // The failure is answered with status 1 and TERMINATED; instances added before it was
        // thrown are still handled.
        req.addResult(new CHAAgentRequest.Result(1, e.getMessage(), req.getCompType(), req.getContainer(), host,
                                                 null, null, STATUS.TERMINATED.name()));
      }
    }
    // Set before any target handles the request, since each target adds its own answer and
    // completes it.
    req.expect(targets.size());
    for (Target tgt : targets)
      tgt.handle(req);
  }

  private void handle(CHAAgentRequest req)
  {
    switch (req.getAction())
    {
    case MONITOR:
      // Switching to another model stops the current monitor and waits until it is STOPPED or
      // TERMINATED.
      if (getStatus() == STATUS.MONITORING && !req.getModel().equals(currentModel))
      {
        stopMonitoring(null);
        while (getStatus() != STATUS.STOPPED && getStatus() != STATUS.TERMINATED)
          waitStopped();
      }
      currentModel = req.getModel();
      monitoringEnabled = true;
      startMonitoring(req);
      break;
    case UNMONITOR:
      if (!monitoringEnabled)
      {
        // Answered at once with status 1; no stop is attempted.
        appendResult(req, 1, "Monitoring not started.");
        req.notifyCompletion();
        break;
      }
      monitoringEnabled = false;
      stopMonitoring(req);
      break;
    default:
      // Every other action, STATUS included, answers with status 0 and the current status.
      appendResult(req, 0, null);
      req.notifyCompletion();
    }
  }

  private void waitStopped()
  {
    try
    {
      Thread.sleep(STOP_WAIT_MSEC);
    }
    catch (InterruptedException e)
    {
      s_logger.log(Level.WARNING, e.toString(), e);
    }
  }

  protected abstract void startMonitoring(CHAAgentRequest req);

  protected abstract void stopMonitoring(CHAAgentRequest req);

  public abstract void startDynamicCalibration(String modelName);

  abstract void setStatus(STATUS statusIn);

  public abstract STATUS getStatus();
}
