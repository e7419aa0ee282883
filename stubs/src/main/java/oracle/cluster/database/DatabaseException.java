/* Stand-in for the cluster software's DatabaseException: a plain stand-in that lets the project's code run. */
package oracle.cluster.database;

public class DatabaseException extends oracle.cluster.common.SoftwareModuleException
{
  public DatabaseException(String msg)
  {
    super(msg);
  }
}
