/* Stand-in for the cluster software's SoftwareModuleException: a plain stand-in that lets the project's code run. */
package oracle.cluster.common;

public class SoftwareModuleException extends ManageableEntityException
{
  public SoftwareModuleException(String msg)
  {
    super(msg);
  }
}
