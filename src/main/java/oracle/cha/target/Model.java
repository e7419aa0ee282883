package oracle.cha.target;

import com.phm.embedded.project.EProject;
import com.phm.project.model.Project;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.config.CHAConstants;
import oracle.cha.impl.config.Attributes;
import oracle.cha.impl.config.CHAModelRW;
import oracle.cha.jdbc.ConnectionFactory;

/**
 * A model of the repository: a base model by its name, its attributes, and while it is open the
 * engine project holding its per-signal parameters. A failure of the repository is thrown as an
 * IllegalStateException.
 */
public class Model
{
  private static final Logger s_logger = Logger.getLogger(Model.class.getPackage().getName());

  private static final String DEFAULT_OS_MODEL = "DEFAULT_CLUSTER";
  private static final String DEFAULT_DB_MODEL = "DEFAULT_DB";

  private final String m_name;
  private final String m_compType;
  private final Map<Attributes, String> m_attributes;
  private EProject m_project = null;

  private Model(String name, String compType, Map<Attributes, String> attributes)
  {
    m_name = name;
    m_compType = compType;
    m_attributes = attributes;
  }

  private interface Job<T>
  {
    T run(Connection conn) throws SQLException;
  }

  private static <T> T withConnection(Job<T> job)
  {
    try (Connection conn = ConnectionFactory.getInstance().getConnection())
    {
      return job.run(conn);
    }
    catch (SQLException e)
    {
      s_logger.log(Level.SEVERE, e.toString(), e);
      throw new IllegalStateException(e);
    }
  }

  /** The base model of this name, or null. */
  public static Model getModel(String name)
  {
    return getModel(name, null);
  }

  /** The base model of this name and component type, or null. */
  public static Model getModel(String name, String compType)
  {
    return withConnection(conn ->
    {
      CHAModelRW rw = CHAModelRW.get(conn, compType, name);
      return rw == null ? null : new Model(rw.getName(), rw.getCompType(), rw.getAttributes());
    });
  }

  public static String getDefaultOSModelName()
  {
    return DEFAULT_OS_MODEL;
  }

  public static String getDefaultDBModelName()
  {
    return DEFAULT_DB_MODEL;
  }

  public static String getDefaultModelName(String compType)
  {
    return CHAConstants.COMPSTR_DB.equals(compType) ? DEFAULT_DB_MODEL : DEFAULT_OS_MODEL;
  }

  public static boolean isDefaultModel(String name)
  {
    return DEFAULT_OS_MODEL.equals(name) || DEFAULT_DB_MODEL.equals(name);
  }

  /** Whether monitoring saved clones of a model of this name. */
  public static boolean cloneExists(String name)
  {
    return withConnection(conn -> CHAModelRW.cloneExists(conn, name));
  }

  public static void checkVersion(Map<Attributes, String> attributes) throws ModelIncompatibleException
  {
    if (!EProject.VERSION.equals(attributes.get(Attributes.MODEL_VERSION)))
      throw new ModelIncompatibleException("Warning: the model was made by an incompatible version ("
                                           + attributes.get(Attributes.MODEL_VERSION) + ") and needs calibration.");
  }

  public String getName()
  {
    return m_name;
  }

  public String getCompType()
  {
    return m_compType;
  }

  public boolean inUse()
  {
    return withConnection(conn -> CHAModelRW.get(conn, m_compType, m_name).inUse());
  }

  public void remove()
  {
    withConnection(conn ->
    {
      CHAModelRW.get(conn, m_compType, m_name).remove();
      return null;
    });
  }

  /** Loads the model's parameters into its engine project. */
  public void open()
  {
    if (m_project != null)
      return;
    Project project = new Project();
    project.getSignals().putAll(withConnection(conn -> CHAModelRW.get(conn, m_compType, m_name).getParams()));
    m_project = new EProject(project);
  }

  public void close()
  {
    m_project = null;
  }

  /** The engine project of the open model. */
  public EProject getProject()
  {
    return m_project;
  }

  /**
   * A new open model of this component type that is not saved yet. With update it starts from
   * this model's parameters; without, from none, so calibration replaces them.
   */
  public Model clone(String newName, boolean update)
  {
    open();
    Model clone = new Model(newName, m_compType, new EnumMap<Attributes, String>(m_attributes));
    Project project = new Project();
    for (Map.Entry<String, double[]> sig : m_project.getProject().getSignals().entrySet())
      project.getSignals().put(sig.getKey(), update ? sig.getValue().clone() : new double[] {0, 0, 0});
    clone.m_project = new EProject(project);
    return clone;
  }

  public void setAttribute(Attributes attr, String value)
  {
    m_attributes.put(attr, value);
  }

  /** Saves the open model as the base model of its name, replacing one of the same type. */
  public void save()
  {
    m_attributes.put(Attributes.MODEL_VERSION, EProject.VERSION);
    withConnection(conn ->
    {
      CHAModelRW old = CHAModelRW.get(conn, m_compType, m_name);
      if (old != null)
        old.remove();
      return CHAModelRW.insert(conn, m_name, m_compType, false, m_attributes, m_project.getProject().getSignals());
    });
  }

  /** Saves the open model as a clone for monitoring, returning the clone's id. */
  int saveClone(Connection conn) throws SQLException
  {
    return CHAModelRW.insert(conn, m_name, m_compType, true, m_attributes, m_project.getProject().getSignals());
  }
}
