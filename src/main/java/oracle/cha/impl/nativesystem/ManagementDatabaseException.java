package oracle.cha.impl.nativesystem;

/**
 * The management database is not online.
 */
public class ManagementDatabaseException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ManagementDatabaseException(String msg)
  {
    super(msg);
  }
}
