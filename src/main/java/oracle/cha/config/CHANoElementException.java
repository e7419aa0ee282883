package oracle.cha.config;

/**
 * The configuration has no such element.
 */
public class CHANoElementException extends Exception
{
  private static final long serialVersionUID = 1L;

  public CHANoElementException(String msg)
  {
    super(msg);
  }
}
