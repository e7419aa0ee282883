/* Stand-in for the cluster software's NodeException: a plain stand-in that lets the project's code run. */
package oracle.ops.mgmt.nodeapps;

public class NodeException extends Exception
{
  public NodeException(String msg)
  {
    super(msg);
  }
}
