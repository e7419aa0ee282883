/*
 * Loads every name and value of cha_parameters into a map once, at construction, and fails unless
 * all four required limits are present. The getters then read that map.
 */
package oracle.cha.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The limits the repository holds in cha_parameters.
 */
public class CHAParameters
{
  private static final String SELECT_PARAMETERS = "SELECT name, val FROM cha_parameters";

  private static final String[] NAMES =
    {"MIN_USER_RETENTION_HOURS", "MAX_USER_RETENTION_HOURS", "MIN_ENTITIES", "MAX_ENTITIES"};

  private final Map<String, Integer> m_params = new HashMap<String, Integer>();

  public CHAParameters(Connection conn) throws SQLException
  {
    try (PreparedStatement ps = conn.prepareStatement(SELECT_PARAMETERS);
         ResultSet rs = ps.executeQuery())
    {
      // A name that appears twice keeps its last value; a NULL value is read by getInt as 0.
      while (rs.next())
        m_params.put(rs.getString(1), rs.getInt(2));
    }
    // Checked after loading, so a getter never unboxes a missing value.
    for (String name : NAMES)
      if (!m_params.containsKey(name))
        throw new SQLException("parameter " + name + " is missing");
  }

  public int getMinUserRetentionTime()
  {
    return m_params.get("MIN_USER_RETENTION_HOURS");
  }

  public int getMaxUserRetentionTime()
  {
    return m_params.get("MAX_USER_RETENTION_HOURS");
  }

  public int getMinEntity()
  {
    return m_params.get("MIN_ENTITIES");
  }

  public int getMaxEntity()
  {
    return m_params.get("MAX_ENTITIES");
  }
}
