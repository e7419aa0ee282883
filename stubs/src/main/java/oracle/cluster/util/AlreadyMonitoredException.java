/* Stand-in for the cluster software's AlreadyMonitoredException: a plain stand-in that lets the project's code run. */
package oracle.cluster.util;

public class AlreadyMonitoredException extends Exception
{
  public AlreadyMonitoredException(String msg)
  {
    super(msg);
  }
}
