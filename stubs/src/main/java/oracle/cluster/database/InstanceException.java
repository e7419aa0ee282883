/* Stand-in for the cluster software's InstanceException: a plain stand-in that lets the project's code run. */
package oracle.cluster.database;

public class InstanceException extends oracle.cluster.common.SoftwareModuleException
{
  public InstanceException(String msg)
  {
    super(msg);
  }
}
