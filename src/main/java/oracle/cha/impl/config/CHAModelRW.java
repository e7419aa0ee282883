/*
 * Stores models in three tables: one row per model in cha_model_config_tbl with a generated
 * model_id, and attribute rows in cha_model_attr and per-signal parameter rows in cha_model_param,
 * both keyed by that id. Lookups by name see only base rows (is_clone FALSE); clones share the
 * label and are only counted. insert writes the model row first to get its id, then the child
 * rows; remove deletes the child rows before the model row. An instance holds the connection and
 * id, so its reads, rename and remove act on that one row.
 */
package oracle.cha.impl.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A model of cha_model_config_tbl with its attributes and per-signal parameters. Base models are
 * the ones users name; monitoring saves clones of them under the same label.
 */
public class CHAModelRW
{
  /**
   * A null compType disables the type filter, so get(conn, null, "X") returns the first base model
   * labelled X of any type.
   */
  private static final String SELECT_MODEL = "SELECT model_id, label, comp_type FROM cha_model_config_tbl "
    + "WHERE label = ? AND is_clone = FALSE AND (CAST(? AS VARCHAR) IS NULL OR comp_type = ?)";
  private static final String SELECT_BASE_MODELS =
    "SELECT label FROM cha_model_config_tbl WHERE is_clone = FALSE ORDER BY label";
  private static final String SELECT_CLONES =
    "SELECT COUNT(*) FROM cha_model_config_tbl WHERE label = ? AND is_clone = TRUE";
  private static final String SELECT_ATTRIBUTES = "SELECT name, val FROM cha_model_attr WHERE model_id = ?";
  private static final String SELECT_PARAMS =
    "SELECT signal_name, mean, stddev, num_points FROM cha_model_param WHERE model_id = ? ORDER BY signal_name";
  private static final String SELECT_TARGETS_USING = "SELECT containername FROM cha_global_target "
    + "WHERE model_name = ? AND monitor = TRUE ORDER BY containername";
  private static final String INSERT_MODEL =
    "INSERT INTO cha_model_config_tbl (label, comp_type, is_clone) VALUES (?, ?, ?)";
  private static final String INSERT_ATTRIBUTE = "INSERT INTO cha_model_attr (model_id, name, val) VALUES (?, ?, ?)";
  private static final String INSERT_PARAM =
    "INSERT INTO cha_model_param (model_id, signal_name, mean, stddev, num_points) VALUES (?, ?, ?, ?, ?)";
  private static final String RENAME_MODEL = "UPDATE cha_model_config_tbl SET label = ? WHERE model_id = ?";
  /**
   * Order matters: attribute and parameter rows go before the model row they refer to by model_id.
   */
  private static final String[] DELETE_MODEL = {"DELETE FROM cha_model_attr WHERE model_id = ?",
    "DELETE FROM cha_model_param WHERE model_id = ?", "DELETE FROM cha_model_config_tbl WHERE model_id = ?"};

  private final Connection m_conn;
  private final int m_modelId;
  private final String m_name;
  private final String m_compType;

  private CHAModelRW(Connection conn, int modelId, String name, String compType)
  {
    m_conn = conn;
    m_modelId = modelId;
    m_name = name;
    m_compType = compType;
  }

  /** The base model of this name, of this component type unless it is null; null when none. */
  public static CHAModelRW get(Connection conn, String compType, String name) throws SQLException
  {
    try (PreparedStatement ps = conn.prepareStatement(SELECT_MODEL))
    {
      ps.setString(1, name);
      ps.setString(2, compType);
      ps.setString(3, compType);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? new CHAModelRW(conn, rs.getInt(1), rs.getString(2), rs.getString(3)) : null;
    }
  }

  public static List<String> getAllBaseModels(Connection conn) throws SQLException
  {
    return strings(conn, SELECT_BASE_MODELS);
  }

  /** The containers of the monitored targets that use this model. */
  public static List<String> getTargetModelUsed(Connection conn, String modelName) throws SQLException
  {
    return strings(conn, SELECT_TARGETS_USING, modelName);
  }

  /**
   * COUNT(*) always yields one row, so rs.next() is not checked; a result above zero means at
   * least one clone of that label exists.
   */
  public static boolean cloneExists(Connection conn, String modelName) throws SQLException
  {
    try (PreparedStatement ps = conn.prepareStatement(SELECT_CLONES))
    {
      ps.setString(1, modelName);
      ResultSet rs = ps.executeQuery();
      rs.next();
      return rs.getInt(1) > 0;
    }
  }

  private static List<String> strings(Connection conn, String sql, String... params) throws SQLException
  {
    List<String> ret = new ArrayList<String>();
    try (PreparedStatement ps = conn.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; i++)
        ps.setString(i + 1, params[i]);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        ret.add(rs.getString(1));
    }
    return ret;
  }

  /**
   * Writes a model with its attributes and its parameters (signal to mean, standard deviation
   * and number of points) and returns its id.
   */
  public static int insert(Connection conn, String name, String compType, boolean isClone,
                           Map<Attributes, String> attrs, Map<String, double[]> params) throws SQLException
  {
    int modelId;
    // RETURN_GENERATED_KEYS lets the id assigned to the new row be read back and used for the
    // child rows below.
    try (PreparedStatement ps = conn.prepareStatement(INSERT_MODEL, Statement.RETURN_GENERATED_KEYS))
    {
      ps.setString(1, name);
      ps.setString(2, compType);
      ps.setBoolean(3, isClone);
      ps.executeUpdate();
      ResultSet rs = ps.getGeneratedKeys();
      rs.next();
      modelId = rs.getInt(1);
    }
    try (PreparedStatement ps = conn.prepareStatement(INSERT_ATTRIBUTE))
    {
      for (Map.Entry<Attributes, String> attr : attrs.entrySet())
      {
        // The component type is already stored in the model row's comp_type column, so it is not
        // duplicated as an attribute.
        if (attr.getKey() == Attributes.COMP_TYPE)
          continue;
        ps.setInt(1, modelId);
        // Attributes are stored by enum constant name, which getAttributes maps back with valueOf.
        ps.setString(2, attr.getKey().name());
        ps.setString(3, attr.getValue());
        ps.executeUpdate();
      }
    }
    try (PreparedStatement ps = conn.prepareStatement(INSERT_PARAM))
    {
      for (Map.Entry<String, double[]> param : params.entrySet())
      {
        ps.setInt(1, modelId);
        ps.setString(2, param.getKey());
        // Each params array holds mean, standard deviation and point count at indexes 0, 1 and 2;
        // the count is truncated to int, e.g. {12.5, 3.1, 480.0} is stored as 12.5, 3.1, 480.
        ps.setDouble(3, param.getValue()[0]);
        ps.setDouble(4, param.getValue()[1]);
        ps.setInt(5, (int) param.getValue()[2]);
        ps.executeUpdate();
      }
    }
    return modelId;
  }

  public String getName()
  {
    return m_name;
  }

  public String getCompType()
  {
    return m_compType;
  }

  public Map<Attributes, String> getAttributes() throws SQLException
  {
    // COMP_TYPE comes from the model row, the rest from attribute rows; valueOf throws
    // IllegalArgumentException for a stored name that is not an Attributes constant.
    Map<Attributes, String> ret = new EnumMap<Attributes, String>(Attributes.class);
    ret.put(Attributes.COMP_TYPE, m_compType);
    try (PreparedStatement ps = m_conn.prepareStatement(SELECT_ATTRIBUTES))
    {
      ps.setInt(1, m_modelId);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        ret.put(Attributes.valueOf(rs.getString(1)), rs.getString(2));
    }
    return ret;
  }

  /** Signal to mean, standard deviation and number of points. */
  public Map<String, double[]> getParams() throws SQLException
  {
    // LinkedHashMap keeps the signal_name order of the query; the point count, read as an int, is
    // widened back to double to share the array with mean and stddev.
    Map<String, double[]> ret = new LinkedHashMap<String, double[]>();
    try (PreparedStatement ps = m_conn.prepareStatement(SELECT_PARAMS))
    {
      ps.setInt(1, m_modelId);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        ret.put(rs.getString(1), new double[] {rs.getDouble(2), rs.getDouble(3), rs.getInt(4)});
    }
    return ret;
  }

  public boolean inUse() throws SQLException
  {
    // In use means at least one target with monitor TRUE names this model's label; unmonitored
    // targets do not count.
    return !getTargetModelUsed(m_conn, m_name).isEmpty();
  }

  public void rename(String newName) throws SQLException
  {
    // Renames only this row, by model_id; clones saved under the old label keep it.
    try (PreparedStatement ps = m_conn.prepareStatement(RENAME_MODEL))
    {
      ps.setString(1, newName);
      ps.setInt(2, m_modelId);
      ps.executeUpdate();
    }
  }

  public void remove() throws SQLException
  {
    for (String sql : DELETE_MODEL)
    {
      try (PreparedStatement ps = m_conn.prepareStatement(sql))
      {
        ps.setInt(1, m_modelId);
        ps.executeUpdate();
      }
    }
  }
}
