package oracle.cha.resources.diag;

/**
 * Keys of the diagnosis texts in ChaDiagnosisMsg: each problem, and its description, cause and
 * action under the problem's name with a suffix.
 */
public enum ChaDiagnosisMsgKey
{
  HOST_CPU_HIGH, HOST_CPU_HIGH_DESCRIPTION, HOST_CPU_HIGH_CAUSE, HOST_CPU_HIGH_ACTION,
  HOST_IO_HIGH, HOST_IO_HIGH_DESCRIPTION, HOST_IO_HIGH_CAUSE, HOST_IO_HIGH_ACTION,
  DB_CPU_HIGH, DB_CPU_HIGH_DESCRIPTION, DB_CPU_HIGH_CAUSE, DB_CPU_HIGH_ACTION,
  DB_IO_HIGH, DB_IO_HIGH_DESCRIPTION, DB_IO_HIGH_CAUSE, DB_IO_HIGH_ACTION,
  DB_TIME_HIGH, DB_TIME_HIGH_DESCRIPTION, DB_TIME_HIGH_CAUSE, DB_TIME_HIGH_ACTION;

  public ChaDiagnosisMsgKey getDescription()
  {
    return valueOf(name() + "_DESCRIPTION");
  }

  public ChaDiagnosisMsgKey getCause()
  {
    return valueOf(name() + "_CAUSE");
  }

  public ChaDiagnosisMsgKey getAction()
  {
    return valueOf(name() + "_ACTION");
  }
}
