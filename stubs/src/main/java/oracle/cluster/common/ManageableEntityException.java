/* Stand-in for the cluster software's ManageableEntityException: a plain stand-in that lets the project's code run. */
package oracle.cluster.common;

public class ManageableEntityException extends Exception
{
  public ManageableEntityException(String msg)
  {
    super(msg);
  }
}
