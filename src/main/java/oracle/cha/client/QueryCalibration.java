/*
 * Reports whether the repository holds enough data to calibrate the cluster or one database. The
 * constructor does all the work. It checks the options and parses the optional KPI set, time
 * ranges and interval. It then fetches the matching points through
 * StaticCalibrationThread.getDataPoints and prints a header followed by one report, or one report
 * per interval. Each report gives the point count against CALIBRATION_DATA_POINTS and, for each
 * KPI of the chosen level that has values, its minimum, maximum, mean and standard deviation.
 */
package oracle.cha.client;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.config.CHAConstants;
import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.target.DataPoint;
import oracle.cha.target.StaticCalibrationThread;
import oracle.cha.util.CHAUtil;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * Runs "chactl query calibration": how many data points of the cluster's hosts, or of the
 * database's instances, fall in the time ranges and meet the KPI set, against what a calibration
 * needs, with the minimum, maximum, mean and standard deviation of each signal of that level;
 * with -interval, for each successive interval of that many hours.
 */
class QueryCalibration extends QueryAction
{
   private static final Logger s_logger = Logger.getLogger(QueryCalibration.class.getName());
   static final int CALIBRATION_DATA_POINTS = 720;
   private static final long MSEC_PER_HOUR = 3600 * 1000L;

   QueryCalibration() throws FrameworkException
   {
      checkSupportedOptions(Options.CLUSTER, Options.DB, Options.TIMERANGES, Options.KPISET, Options.INTERVAL);
      boolean cluster = Options.CLUSTER.isOptSet();
      String dbName = Options.DB.getVal();
      // Exactly one of -cluster and -db is allowed; giving both or neither is a syntax error.
      if (cluster == (dbName != null))
         throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));

      List<KPI> kpiList = null;
      if (Options.KPISET.isOptSet())
         kpiList = KPI.parseKPI(Options.KPISET.getVal(), cluster);
      List<Timestamp> startTime = null;
      List<Timestamp> stopTime = null;
      if (Options.TIMERANGES.isOptSet())
      {
         startTime = new LinkedList<Timestamp>();
         stopTime = new LinkedList<Timestamp>();
         parseTimeRanges(Options.TIMERANGES.getVal(), startTime, stopTime);
      }
      long interval = 0;
      if (Options.INTERVAL.isOptSet())
      {
         try
         {
            // The value is in hours, so "-interval 2" gives 7,200,000 ms. Zero, a negative number
            // or a non-number all end in the syntax error below.
            interval = Long.parseLong(Options.INTERVAL.getVal()) * MSEC_PER_HOUR;
         }
         catch (NumberFormatException e)
         {
            interval = 0;
         }
         if (interval <= 0)
            throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true,
               Options.INTERVAL.getName() + " " + Options.INTERVAL.getVal()));
      }

      String compType = cluster ? CHAConstants.COMPSTR_CW : CHAConstants.COMPSTR_DB;
      String container = cluster ? CHAUtil.getClusterName() : dbName;
      List<DataPoint> points;
      try (Connection conn = getMGMTDBConnection())
      {
         points = StaticCalibrationThread.getDataPoints(conn, compType, container, kpiList, startTime, stopTime);
      }
      catch (SQLException e)
      {
         s_logger.log(Level.SEVERE, e.toString(), e);
         throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
      }

      Output.msg((cluster ? "Cluster name : " : "Database name : ") + container);
      // With no interval, or no points, one report is printed; the empty check also keeps
      // points.get(0) from failing.
      if (interval == 0 || points.isEmpty())
      {
         report(points, cluster);
         return;
      }
      // Intervals are measured from the first point's time, and points are grouped in list order.
      long start = points.get(0).time.getTime();
      List<DataPoint> part = new ArrayList<DataPoint>();
      for (DataPoint point : points)
      {
         if (point.time.getTime() >= start + interval)
         {
            reportInterval(start, interval, part, cluster);
            // Integer division moves start to the boundary of the interval that holds this point,
            // so empty intervals are skipped and never printed. With a 60-minute interval and
            // points at 0, 30, 70 and 200 minutes, the reports are [0,60) with 2 points, [60,120)
            // with 1 and [180,240) with 1.
            start += (point.time.getTime() - start) / interval * interval;
            part.clear();
         }
         part.add(point);
      }
      // The last group is reported here, because the loop reports only when a point crosses a
      // boundary.
      reportInterval(start, interval, part, cluster);
   }

   private void reportInterval(long start, long interval, List<DataPoint> points, boolean cluster)
   {
      Output.msg("\nInterval : " + new Timestamp(start) + " - " + new Timestamp(start + interval));
      report(points, cluster);
   }

   private void report(List<DataPoint> points, boolean cluster)
   {
      Output.msg("Number of data points : " + points.size() + " (a calibration needs " + CALIBRATION_DATA_POINTS + ")");
      for (KPI kpi : KPI.values())
      {
         if (!(cluster ? kpi.inCluster() : kpi.inDB()))
            continue;
         // Statistics are gathered in one pass, and points that lack this signal are skipped. The
         // standard deviation is the population one, from sumSq/n minus mean squared, clamped at 0
         // against rounding. For values 2 and 4 the mean is 3, sumSq/n is 10, and the stddev is 1.
         double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0, sumSq = 0;
         int n = 0;
         for (DataPoint point : points)
         {
            Double val = point.values.get(kpi.getName());
            if (val == null)
               continue;
            n++;
            min = Math.min(min, val);
            max = Math.max(max, val);
            sum += val;
            sumSq += val * val;
         }
         if (n == 0)
            continue;
         double mean = sum / n;
         Output.msg(String.format("%s : min %.2f  max %.2f  mean %.2f  stddev %.2f", kpi, min, max, mean,
                                  Math.sqrt(Math.max(0, sumSq / n - mean * mean))));
      }
   }

   /**
    * Parses "start=<time>,end=<time>,..." into the start and stop times of each range.
    */
   static void parseTimeRanges(String timeRanges, List<Timestamp> startTime, List<Timestamp> stopTime)
      throws FrameworkException
   {
      // Items must pair up as start then end, so "start=A,end=B,start=C,end=D" gives two ranges;
      // an odd count, or a swapped pair, is a syntax error. The code does not check that a start
      // comes before its end.
      String[] items = timeRanges.split(",");
      if (items.length % 2 != 0)
         throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true, timeRanges));
      for (int i = 0; i < items.length; i += 2)
      {
         startTime.add(parseTime(items[i], "start="));
         stopTime.add(parseTime(items[i + 1], "end="));
      }
   }

   private static Timestamp parseTime(String item, String prefix) throws FrameworkException
   {
      try
      {
         // The prefix is matched after trimming. A bad time is logged and reported the same way as
         // a missing prefix.
         if (item.trim().startsWith(prefix))
            return Timestamp.valueOf(item.trim().substring(prefix.length()));
      }
      catch (IllegalArgumentException e)
      {
         s_logger.fine("bad time: " + item);
      }
      throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true, item));
   }
}
