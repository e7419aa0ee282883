/*
 * Writes the repository's data points to a new CSV file. execute checks the options and builds the
 * time window, which covers all time when -start and -end are absent. It then reads the points
 * over a management repository connection. The union of signal names over all points becomes the
 * columns, in sorted order, and each point becomes one row. Errors surface as FrameworkException
 * messages from the bundle, with the details logged.
 */
package oracle.cha.client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.target.DataPoint;

/**
 * Runs "chactl export repository": writes the samples of the repository, in the window when one
 * is given, as a CSV file with a row per target and time: time, host, instance and the signals.
 */
class ExportRepository extends Action
{
   private static final Logger s_logger = Logger.getLogger(ExportRepository.class.getName());
   /**
    * This filter is passed to DataPoint.read together with start and end.
    */
   private static final String WINDOW = "sample_time BETWEEN ? AND ?";

   static String getUsage()
   {
      return "chactl export repository -file <output_file> [-start <time> -end <time>]\n";
   }

   @Override
   void usage()
   {
      System.out.print(getUsage());
   }

   @Override
   public void execute() throws FrameworkException
   {
      checkMandatoryOptions(Options.FILE);
      checkSupportedOptions(Options.FILE, Options.START_TIME, Options.END_TIME);
      // -start and -end must come together; giving only one of them is a syntax error.
      if (Options.START_TIME.isOptSet() != Options.END_TIME.isOptSet())
         throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
      // With no window given, the bounds run from the epoch to the year 9999, so every sample
      // passes the BETWEEN filter.
      Timestamp start = new Timestamp(0);
      Timestamp end = Timestamp.valueOf("9999-12-31 00:00:00");
      try
      {
         if (Options.START_TIME.isOptSet())
         {
            // Timestamp.valueOf needs a date with a time of day, so a bare date throws
            // IllegalArgumentException, which becomes a syntax error.
            start = Timestamp.valueOf(Options.START_TIME.getVal());
            end = Timestamp.valueOf(Options.END_TIME.getVal());
         }
      }
      catch (IllegalArgumentException e)
      {
         throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
      }
      File file = new File(Options.FILE.getVal());
      // An existing file is never overwritten, and this check runs before the repository is
      // queried.
      if (file.exists())
         throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.FILE_ALREADY_EXISTS, true));

      List<DataPoint> points;
      try (Connection conn = getMGMTDBConnection())
      {
         points = DataPoint.read(conn, WINDOW, start, end);
      }
      catch (SQLException e)
      {
         s_logger.log(Level.SEVERE, e.toString(), e);
         throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
      }
      // The TreeSet sorts and deduplicates the column names. For example, points with {cpu} and
      // {cpu, io} give the header "time,host,instance,cpu,io", and the first point's row ends with
      // an empty io cell.
      Set<String> signals = new TreeSet<String>();
      for (DataPoint point : points)
         signals.addAll(point.values.keySet());
      // Times are printed to whole seconds in the default time zone, so fractions of a second are
      // dropped.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      try (PrintWriter out = new PrintWriter(new FileWriter(file)))
      {
         out.println("time,host,instance," + String.join(",", signals));
         for (DataPoint point : points)
         {
            StringBuilder sb = new StringBuilder(format.format(point.time)).append(',').append(point.host).append(',');
            // A point with no instance gets an empty instance field.
            sb.append(point.instance == null ? "" : point.instance);
            for (String signal : signals)
               sb.append(',').append(point.values.containsKey(signal) ? point.values.get(signal).toString() : "");
            out.println(sb);
         }
      }
      catch (IOException e)
      {
         s_logger.log(Level.SEVERE, e.toString(), e);
         throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.FILE_EXCEPTION, true));
      }
   }
}
