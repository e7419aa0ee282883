/* Stand-in for the cluster software's CRSException: a plain stand-in that lets the project's code run. */
package oracle.cluster.crs;

public class CRSException extends oracle.cluster.common.SoftwareModuleException
{
  public CRSException(String msg)
  {
    super(msg);
  }
}
