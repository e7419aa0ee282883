package oracle.cha.client;

/**
 * A failure of a chactl command. Its message is printed; with showCause the message of its cause
 * is printed too.
 */
public class FrameworkException extends Exception
{
   private static final long serialVersionUID = 1L;

   private final boolean m_showCause;

   public FrameworkException(String msg)
   {
      this(false, msg, null);
   }

   public FrameworkException(String msg, Throwable cause)
   {
      this(false, msg, cause);
   }

   public FrameworkException(boolean showCause, String msg)
   {
      this(showCause, msg, null);
   }

   public FrameworkException(boolean showCause, String msg, Throwable cause)
   {
      super(msg, cause);
      m_showCause = showCause;
   }

   public boolean showCause()
   {
      return m_showCause;
   }
}
