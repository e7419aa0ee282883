/* Stand-in for the cluster software's ClusterException: a plain stand-in that lets the project's code run. */
package oracle.ops.mgmt.cluster;

public class ClusterException extends Exception
{
  public ClusterException(String msg)
  {
    super(msg);
  }
}
