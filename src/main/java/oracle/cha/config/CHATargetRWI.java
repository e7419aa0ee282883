package oracle.cha.config;

import java.sql.SQLException;

/**
 * A configured target that can be read and written: whether it is monitored (null when never set)
 * and with which model.
 */
public interface CHATargetRWI
{
  Boolean isMonitored();

  String getModelName();

  void setMonitor(boolean monitor);

  void setModelName(String modelName);

  void update() throws SQLException;
}
