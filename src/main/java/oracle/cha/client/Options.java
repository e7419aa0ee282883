package oracle.cha.client;

/**
 * All the command line options that will be used in command line parsing.
 */
class Options
{
   /**
    * The boolean matches whether the usage text shows a value after the flag. For example, -model
    * takes <model_name> and -force takes none.
    */
   static CmdOption   HELP      = new CmdOption("-help", false);
   static CmdOption   NAME      = new CmdOption("-name", true);
   static CmdOption   NODE      = new CmdOption("-node", true);
   static CmdOption   DATASET   = new CmdOption("-dataset", true);
   static CmdOption   CLUSTER   = new CmdOption("-cluster", false);
   static CmdOption   MODEL     = new CmdOption("-model", true);
   static CmdOption   INCLUDE   = new CmdOption("-include", true);
   static CmdOption   VERBOSE   = new CmdOption("-verbose", false);
   static CmdOption   FORCE     = new CmdOption("-force", false);
   static CmdOption   START_TIME = new CmdOption("-start", true);
   static CmdOption   END_TIME  = new CmdOption("-end", true);
   static CmdOption   FROM   = new CmdOption("-from", true);
   static CmdOption   TO  = new CmdOption("-to", true);
   static CmdOption   TYPE  = new CmdOption("-type", true);
   static CmdOption   FILE = new CmdOption("-file", true);
   static CmdOption   VERSION = new CmdOption("-version", true);
   /**
    * The form is "start=<time_stamp>,end=<time_stamp>,...", with timestamps as 'YYYY-MM-DD
    * HH24:MI:SS'.
    */
   static CmdOption   TIMERANGES = new CmdOption("-timeranges", true); // comma separated start-end per pair
   /**
    * KPI.parseKPI expects "name=<KPI> min=<val> max=<val>" per entry, with fields separated by
    * single spaces and entries separated by commas.
    */
   static CmdOption   KPISET = new CmdOption("-kpiset", true); // comma separated name-min-max per KPI
   static CmdOption   INTERVAL = new CmdOption("-interval", true); // interval (hours)
   static CmdOption   TIME = new CmdOption("-time", true);
   static CmdOption   DB = new CmdOption("-db", true);
   static CmdOption   HTMLFILE = new CmdOption("-htmlfile", true); // html file name into which html content will be written
   static CmdOption   ENTITIES = new CmdOption("-entities", true);
   static CmdOption   EVAL = new CmdOption("-eval", false);
   static CmdOption   FORMAT = new CmdOption("-format", true);
   static CmdOption   MEMBERCLUSTER = new CmdOption("-membercluster", true);
   /**
   * Initialize.
   *
   * Just a stub to force the static initializers to run.
   */
   public static void init()
   {
   }
}
