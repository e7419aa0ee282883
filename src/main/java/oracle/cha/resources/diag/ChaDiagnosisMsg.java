/*
 * Supplies the English texts of the diagnosis messages as a resource bundle. Each problem has a
 * title, plus its description, cause and action under the problem key with _DESCRIPTION, _CAUSE or
 * _ACTION appended.
 */
package oracle.cha.resources.diag;

import java.util.ListResourceBundle;

/**
 * Texts of the diagnosis keys.
 */
public class ChaDiagnosisMsg extends ListResourceBundle
{
  /**
   * Keys use the same names as the ChaDiagnosisMsgKey constants, problem name plus suffix; a
   * ListResourceBundle lookup of a key absent from this table throws MissingResourceException.
   */
  private static final Object[][] s_contents = {
    {"HOST_CPU_HIGH", "Host CPU Utilization High"},
    {"HOST_CPU_HIGH_DESCRIPTION", "The CPU utilization of the host is much higher than the model expects."},
    {"HOST_CPU_HIGH_CAUSE", "The processes on the host, database instances among them, use more CPU than usual."},
    {"HOST_CPU_HIGH_ACTION", "Find the processes that use the most CPU and reduce their load, or add CPU capacity."},
    {"HOST_IO_HIGH", "Host I/O High"},
    {"HOST_IO_HIGH_DESCRIPTION", "The disk I/O of the host is much higher than the model expects."},
    {"HOST_IO_HIGH_CAUSE", "The database instances on the host read or write more than usual."},
    {"HOST_IO_HIGH_ACTION", "Find the instances with the most I/O and tune their workload, or add I/O capacity."},
    {"DB_CPU_HIGH", "Database CPU Utilization High"},
    {"DB_CPU_HIGH_DESCRIPTION", "The CPU utilization of the database instance is much higher than the model expects."},
    {"DB_CPU_HIGH_CAUSE", "The workload of the instance or of its pluggable databases needs more CPU than usual."},
    {"DB_CPU_HIGH_ACTION", "Find the SQL and the pluggable databases that use the most CPU and tune them."},
    {"DB_IO_HIGH", "Database I/O High"},
    {"DB_IO_HIGH_DESCRIPTION", "The disk I/O of the database instance is much higher than the model expects."},
    {"DB_IO_HIGH_CAUSE", "The workload of the instance or of its pluggable databases reads or writes more than usual."},
    {"DB_IO_HIGH_ACTION", "Find the SQL and the pluggable databases with the most I/O and tune them."},
    {"DB_TIME_HIGH", "Database Time per Call High"},
    {"DB_TIME_HIGH_DESCRIPTION", "The database time per user call is much higher than the model expects."},
    {"DB_TIME_HIGH_CAUSE", "User calls wait longer than usual, for CPU or for I/O."},
    {"DB_TIME_HIGH_ACTION", "Look at the incidents that may cause it, and at the waits of the instance."},
  };

  /**
   * ListResourceBundle calls this to build its key lookup; the same static array is returned on
   * every call.
   */
  @Override
  protected Object[][] getContents()
  {
    return s_contents;
  }
}
