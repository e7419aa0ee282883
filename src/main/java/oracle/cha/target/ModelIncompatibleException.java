package oracle.cha.target;

/**
 * The model was made for another version of the modelling engine.
 */
public class ModelIncompatibleException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ModelIncompatibleException(String msg)
  {
    super(msg);
  }
}
