/* Stand-in for the cluster software's NotExistsException: a plain stand-in that lets the project's code run. */
package oracle.cluster.util;

public class NotExistsException extends oracle.cluster.common.ManageableEntityException
{
  public NotExistsException(String msg)
  {
    super(msg);
  }
}
