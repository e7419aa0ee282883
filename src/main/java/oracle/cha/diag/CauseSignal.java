package oracle.cha.diag;

/**
 * The signals that cause problems, by their internal names, with the names and units shown.
 */
public enum CauseSignal
{
  CPU("cpuusagepercent", "CPU utilization", "%"),
  IO_READ("asm_db_bytes_read_persec", "Disk read", "Mbyte/sec"),
  IO_WRITE("asm_db_bytes_write_persec", "Disk write", "Mbyte/sec"),
  IO_THROUGHPUT("asm_db_throughput", "Disk throughput", "IO/sec"),
  DB_TIME("db_time_per_call", "Database time per user call", "usec/call");

  private final String m_signal;
  private final String m_name;
  private final String m_unit;

  CauseSignal(String signal, String name, String unit)
  {
    m_signal = signal;
    m_name = name;
    m_unit = unit;
  }

  /** The internal name, as the samples hold it. */
  public String getSignal()
  {
    return m_signal;
  }

  public String getName()
  {
    return m_name;
  }

  public String getUnit()
  {
    return m_unit;
  }
}
