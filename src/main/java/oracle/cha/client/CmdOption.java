package oracle.cha.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A command line option, such as -model <model_name>. Every option made is kept, so the parser can
 * find one by name and an action can tell which options were given.
 */
class CmdOption
{
   private static final List<CmdOption> s_options = new ArrayList<CmdOption>();

   private final String m_name;
   private final boolean m_takesValue;
   private boolean m_isSet = false;
   private String m_val = null;

   CmdOption(String name, boolean takesValue)
   {
      m_name = name;
      m_takesValue = takesValue;
      s_options.add(this);
   }

   static List<CmdOption> all()
   {
      return s_options;
   }

   /** Returns null when no option has this name. */
   static CmdOption find(String name)
   {
      for (CmdOption opt : s_options)
         if (opt.m_name.equals(name))
            return opt;
      return null;
   }

   void set(String val)
   {
      m_isSet = true;
      m_val = val;
   }

   void clear()
   {
      m_isSet = false;
      m_val = null;
   }

   String getName()
   {
      return m_name;
   }

   boolean takesValue()
   {
      return m_takesValue;
   }

   boolean isOptSet()
   {
      return m_isSet;
   }

   /** The value given after the option, or null when the option was not given. */
   String getVal()
   {
      return m_val;
   }
}
