/*
 * Implements the chactl "query" command for the nouns diagnosis, model, repository and
 * calibration. usage builds help text only for the current noun, or for every noun when it is
 * empty, and the calibration section adds the KPI list from KPI.getUsage. execute creates the
 * handler object for the noun and keeps no reference to it, so the constructor carries out the
 * whole query.
 */
package oracle.cha.client;

import java.util.logging.Logger;

import oracle.cha.resources.CLSCHMsgID;

/**
 *  Class that implements "query" function of chactl
 */
public class QueryAction extends Action
{
   private static final Logger s_logger = Logger.getLogger(StatusAction.class.getName());

   private String noun;

   public QueryAction()
   {
   }

   public QueryAction(String noun)
   {
      this.noun = noun;
   }

   @Override
   void usage()
   {
       StringBuilder sb = new StringBuilder();
       // An empty noun matches every section, so all four usage blocks are collected.
       if (noun.isEmpty()||noun.equals("diagnosis"))
       {
         sb.append(
            "chactl query diagnosis [-cluster|-db <db_uniq_name>]\n" +
            "                       [-start <time> -end <time>]\n" +
            "                       [-htmlfile <file_name>]\n");
       }

       if (noun.isEmpty()||noun.equals("model"))
       {
         sb.append(
            "chactl query model [-name <model_name> [-verbose]]\n");
       }

       if (noun.isEmpty()||noun.equals("repository"))
       {
         sb.append(
            "chactl query repository\n");
       }

       if (noun.isEmpty()||noun.equals("calibration"))
       {
        sb.append(
           "chactl query calibration {-cluster|-db <db_uniq_name>}\n" +
           "        [-timeranges \"start=<time_stamp>,end=<time_stamp>,...\"]\n" +
           "        [-kpiset \"name=<kpi_name> min=<val> max=<val>,...\"]\n" +
           "        [-interval <val>]\n" +
           "    WHERE:\n" +
           "        -interval <val> : interval is in hrs\n" +
           "        -timeranges \"start=<time_stamp>,end=<time_stamp>,...\" :\n" +
           "             Timestamp must be in format 'YYYY-MM-DD HH24:MI:SS'\n");

       sb.append(KPI.getUsage());
      }

      // An unrecognized noun leaves the builder empty; noun is reset to "" and usage runs once
      // more, printing the full usage, and the second call cannot recurse again because "" matches
      // every section.
      if (sb.length() == 0)
      {
          noun = "";
          usage();
      }
      else
      {
          System.out.print(sb.toString());
      }
   }
  
   /**
    * Execute the "query" commands
    * @throws FrameworkException
    */
   public void execute() throws FrameworkException
   {
      // Each branch discards the created object, so all of the query's work, including any
      // failure, comes from its constructor.
      if (noun.equals("calibration"))
      {
         new QueryCalibration();
      }
      else if (noun.equals("diagnosis"))
      {
         new QueryDiagnosis();
      }
      else if (noun.equals("model"))
      {
        new QueryModel();
      }
      else if (noun.equals("repository"))
      {
        new QueryRepository();
      }
      else
      {
         // invalid noun
         throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
      }
   }
}
