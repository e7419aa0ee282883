/* Stand-in for the cluster software's ClusterUtilException: a plain stand-in that lets the project's code run. */
package oracle.ops.mgmt.has;

public class ClusterUtilException extends Exception
{
  public ClusterUtilException(String msg)
  {
    super(msg);
  }
}
