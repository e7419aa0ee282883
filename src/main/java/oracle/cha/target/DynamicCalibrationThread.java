package oracle.cha.target;

import java.sql.Connection;

import oracle.cha.config.CHAConstants;
import oracle.cha.jdbc.ConnectionFactory;
import oracle.cha.util.CHAUtil;

/**
 * Calibrates the open model on all the samples the repository holds for the model's component
 * type on the local host, and saves it.
 */
class DynamicCalibrationThread extends TaskThread
{
  private static final String HOST_SAMPLES = "host_name = ? AND instance_name IS NULL";
  private static final String INSTANCE_SAMPLES = "host_name = ? AND instance_name IS NOT NULL";

  private final Model m_model;

  DynamicCalibrationThread(Model model)
  {
    m_model = model;
  }

  @Override
  protected void task() throws Exception
  {
    try (Connection conn = ConnectionFactory.getInstance().getConnection())
    {
      String condition = CHAConstants.COMPSTR_CW.equals(m_model.getCompType()) ? HOST_SAMPLES : INSTANCE_SAMPLES;
      m_model.getProject().calibrate(DataPoint.values(DataPoint.read(conn, condition, CHAUtil.getLocalHost())));
    }
    m_model.save();
  }
}
