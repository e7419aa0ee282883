/* Stand-in for the cluster software's CHAException: a plain stand-in that lets the project's code run. */
package oracle.cluster.cha;

public class CHAException extends oracle.cluster.common.SoftwareModuleException
{
  public CHAException(String msg)
  {
    super(msg);
  }
}
