/*
 * Turns one chactl command line into an action object and runs it, mapping the outcome to a
 * process exit code. main sets up logging and exits with the code from run. run resets the
 * options, then parse picks the action from the verb and optional noun and sets the options that
 * follow. Finally it calls usage or execute on that action. Options are static state shared
 * through CmdOption, so they must be cleared before each parse, and actions should read them only
 * after parse has finished.
 */
package oracle.cha.client;

import java.util.logging.Logger;

import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.util.CHAUtil;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * chactl: "chactl <verb> [<noun>] [options]". Exits 0 on success and 1 on failure.
 */
public class CHACTLDriver
{
   private static final Logger s_logger = Logger.getLogger(CHACTLDriver.class.getName());

   static final MessageBundle s_msgBndl = MessageBundle.getBundle(CLSCHMsgID.BUNDLE, CLSCHMsgID.FACILITY);

   public static void main(String[] args)
   {
      CHAUtil.initLogging("chactl");
      System.exit(run(args));
   }

   /**
    * Runs one command and returns its exit code.
    */
   static int run(String... args)
   {
      Options.init();
      // Every option's flag and value are cleared so that a second run in the same JVM does not
      // see options left over from an earlier command.
      for (CmdOption opt : CmdOption.all())
         opt.clear();
      try
      {
         Action action = parse(args);
         // -help is checked only after the whole line has parsed, so usage replaces execute even
         // when other options are given, and the exit code is 0 either way.
         if (Options.HELP.isOptSet())
            action.usage();
         else
            action.execute();
         return 0;
      }
      catch (FrameworkException e)
      {
         // Only FrameworkException is turned into exit code 1; the cause's message is printed as
         // well only when the exception asks for it.
         s_logger.fine("chactl failed: " + e.getMessage());
         Output.msg(e.getMessage());
         if (e.showCause() && e.getCause() != null)
            Output.msg(e.getCause().getMessage());
         return 1;
      }
   }

   private static Action parse(String[] args) throws FrameworkException
   {
      if (args.length == 0)
         throw syntaxError();
      // The noun is args[1] only when it does not start with '-': "query calibration -cluster"
      // gives noun "calibration" with options from index 2, while "status -help" leaves the noun
      // empty with options from index 1.
      int i = 1;
      String noun = "";
      if (args.length > 1 && !args[1].startsWith("-"))
         noun = args[i++];
      Action action = getAction(args[0], noun);
      for (; i < args.length; i++)
      {
         CmdOption opt = CmdOption.find(args[i]);
         if (opt == null)
            throw syntaxError();
         // A flag option is set with a null value. A valued option takes the next argument
         // whatever it looks like, so "-file -x" sets the file to "-x", and a valued option at the
         // end of the line is a syntax error. If an option is repeated, the last value wins.
         if (!opt.takesValue())
            opt.set(null);
         else if (++i < args.length)
            opt.set(args[i]);
         else
            throw syntaxError();
      }
      return action;
   }

   private static Action getAction(String verb, String noun) throws FrameworkException
   {
      switch (verb)
      {
      case "monitor":   return new MonitorAction(noun);
      case "unmonitor": return new UnmonitorAction(noun);
      case "status":    return new StatusAction(noun);
      case "config":    return new ConfigAction(noun);
      case "calibrate": return new CalibrateAction(noun);
      case "query":     return new QueryAction(noun);
      case "remove":    return new RemoveAction(noun);
      case "rename":    return new RenameAction(noun);
      case "export":    return new ExportAction(noun);
      case "set":       return new SetAction(noun);
      case "resize":    return new ResizeAction(noun);
      case "test":      return new TestAction(noun);
      default:          throw syntaxError();
      }
   }

   private static FrameworkException syntaxError()
   {
      return new FrameworkException(s_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
   }
}
