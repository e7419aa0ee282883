/*
 * Lists the model attributes with their display labels and two flags that decide whether a listing
 * shows them: verbose ones only on request, internal ones never.
 */
package oracle.cha.impl.config;

/**
 * Attributes of a model. Verbose ones are shown with -verbose only, internal ones never.
 */
public enum Attributes
{
  /**
   * Stored in the model row, not as an attribute row: CHAModelRW.insert skips it and getAttributes
   * puts it back.
   */
  COMP_TYPE("Target Type", false, false),
  CAL_DATE("Calibration Date", false, false),
  CAL_OS("Calibration OS", true, false),
  CAL_TARGET_NAME("Calibration Target Name", true, false),
  CAL_DATA_TIME_RANGES("Calibration Data Time Ranges", true, false),
  CAL_KPI("Calibration KPI Set", true, false),
  MODEL_VERSION("Model Version", false, true);

  private final String m_description;
  private final boolean m_verbose;
  private final boolean m_internal;

  Attributes(String description, boolean verbose, boolean internal)
  {
    m_description = description;
    m_verbose = verbose;
    m_internal = internal;
  }

  public String getDescription()
  {
    return m_description;
  }

  public boolean isVerbose()
  {
    return m_verbose;
  }

  public boolean isInternal()
  {
    return m_internal;
  }
}
