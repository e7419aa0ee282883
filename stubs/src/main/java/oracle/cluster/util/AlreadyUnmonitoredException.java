/* Stand-in for the cluster software's AlreadyUnmonitoredException: a plain stand-in that lets the project's code run. */
package oracle.cluster.util;

public class AlreadyUnmonitoredException extends Exception
{
  public AlreadyUnmonitoredException(String msg)
  {
    super(msg);
  }
}
