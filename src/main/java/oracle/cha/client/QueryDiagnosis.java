/*
 * Runs a diagnosis report from its constructor. It validates the time, cluster, database and
 * HTML-file options, reads diagnosis rows from the management database and turns each recognised
 * row into an Event on an interned Target. While rows are read, updateOpenEvents,
 * findCauseIncidents and findAffectedIncidents share the openEvents, closedEvents and watchEvents
 * state, so each detected event collects earlier or later incidents that may have caused it. With
 * a time range, monitoring start and end records are merged with the events by time. Each event is
 * printed with its top signal targets and possible causes, then one problem, description, cause
 * and action entry per distinct key follows, on the console or in a new HTML file.
 */
package oracle.cha.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.diag.CauseMap;
import oracle.cha.diag.CauseSignal;
import oracle.cha.diag.TopTargetBySignal;
import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.resources.diag.ChaDiagnosisMsg;
import oracle.cha.resources.diag.ChaDiagnosisMsgKey;
import oracle.cha.util.CHAUtil;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * The whole report is produced inside the constructor, so creating an instance runs the command;
 * the tracking fields below are filled row by row during that single run.
 */
public class QueryDiagnosis extends QueryAction
{
  private static final Logger logger = Logger.getLogger(QueryDiagnosis.class.getName());

  /**
   * The seven columns selected here are read by name in the row loop; the ALL form takes no bind
   * variables and the BETWEEN form takes the start and end timestamps in that order.
   */
  private static final String SELECT_DIAGNOSIS_PREFIX =
    "SELECT target_type, target_name, host_name, decision_name, state, event_time, instance_name FROM";
  private static final String SELECT_DIAGNOSIS_ALL =
    SELECT_DIAGNOSIS_PREFIX + " TABLE(cha_util.get_diagnosis())";
  private static final String SELECT_DIAGNOSIS_BETWEEN =
    SELECT_DIAGNOSIS_PREFIX + " TABLE(cha_util.get_diagnosis(?,?))";
  private static final String SELECT_DIAGNOSIS_FILTERED =
    SELECT_DIAGNOSIS_PREFIX + " TABLE(cha_util.get_diagnosis(?,?,?,?))";

  /**
   * The start and end selects share one column order so they can be joined with UNION; the event
   * column tags each row as start or end for printMonitoringHistory, and the later order by
   * 1,3,4,5 means event_time, target_type, containername, host_name.
   */
  private static final String START_MONITOR_SELECT = " select start_time as event_time, " +
                                                     "instance_name, " +
                                                     "target_type,  " +
                                                     "containername, " +
                                                     "host_name, " +
                                                     "label, " +
                                                     "'start' as event  " +
                                                     "from  cha_monitor_history mh, cha_model_config_tbl mc  " +
                                                     "where mh.model_id = mc.model_id ";
                                                      
  private static final String END_MONITOR_SELECT = " select end_time as event_time, " +
                                                   "instance_name, " +
                                                   "target_type,  " +
                                                   "containername, " +
                                                   "host_name, " +
                                                   "label, " +
                                                   "'end' as event  " +
                                                   "from  cha_monitor_history mh, cha_model_config_tbl mc  " +
                                                   "where mh.model_id = mc.model_id ";

  /**
   * Three bind variables per use: window start, window end, window end. The first branch keeps any
   * monitor whose interval overlaps the window, e.g. 09:00 to 10:30 against 10:00 to 11:00, since
   * it neither ends before 10:00 nor starts after 11:00. A NULL end_time makes that comparison
   * unknown in SQL, so the second branch keeps a still-running monitor that started before the
   * window end.
   */
  private static final String MONITOR_OVERLAP_CLAUSE = " AND ( NOT (end_time < ? OR start_time > ?)  " +
                                                       "OR ( start_time < ? AND end_time IS NULL) ) ";

  /**
   * SQL error codes checked in the SQLException handler: the first leads to the no-incident
   * message, the second, when a database was requested, to the no-database message.
   */
  private static final int ERROR_NO_INCIDENT = 20000;
  private static final int ERROR_NO_TARGET = 20001;

  /**
   * Only a state equal to this value marks a row as detected; any other state is treated as a
   * clearing.
   */
  private static final String STATE_ABNORMAL = "ABNORMAL";

  private static final String STATE_NORMAL = "NORMAL";

  private MessageBundle msgBndl = CHACTLDriver.s_msgBndl;
  private ChaDiagnosisMsg diagMsg = new ChaDiagnosisMsg();
  private String htmlFilePath;
  /**
   * At least one integer digit and exactly two decimals, e.g. 0.5 prints as 0.50 and 12.345 as
   * 12.35.
   */
  private final DecimalFormat decimalFormat = new DecimalFormat("#0.00");
  /**
   * Problem key to the targets currently abnormal for it, in first-detection order;
   * findCauseIncidents reads it to find causes already in progress.
   */
  private final Map<ChaDiagnosisMsgKey, Set<Target>> openEvents = new LinkedHashMap<ChaDiagnosisMsgKey, Set<Target>>();
  /**
   * Clearings seen at lastTime, applied to openEvents only when a row with a different time
   * arrives.
   */
  private final List<Event> closedEvents = new LinkedList<Event>();
  /**
   * Cause key to the detected events, one per target, that list that key as a possible cause;
   * findAffectedIncidents attaches later incidents of that key to them.
   */
  private final Map<ChaDiagnosisMsgKey, Map<Target, Event>> watchEvents = new HashMap<ChaDiagnosisMsgKey, Map<Target, Event>>();
  /**
   * Time of the previous row passed to updateOpenEvents; null until the first row.
   */
  private Timestamp lastTime = null;

  /**
   * Rejects unsupported options first and validates option combinations before any database
   * access, so a syntax error never opens a connection.
   */
  public QueryDiagnosis() throws FrameworkException
  {
    checkSupportedOptions(Options.START_TIME, Options.END_TIME, Options.CLUSTER, Options.DB, Options.HTMLFILE);

    boolean cluster = Options.CLUSTER.isOptSet();
    String dbName = Options.DB.getVal();
    String startTime = Options.START_TIME.getVal();
    String endTime = Options.END_TIME.getVal();
    htmlFilePath = Options.HTMLFILE.getVal();
    File htmlFile = null;
    BufferedWriter fileWriter = null;

    // The cluster and database filters exclude each other; with neither, every row is reported.
    if (cluster && dbName != null)
    {
      throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
    }

    // if one of them is not set--then both must not be set
    if ((startTime == null) != (endTime == null))
    {
      throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
    }

    // parseTimestamp also rejects a malformed value here, which is why later code calls
    // Timestamp.valueOf on the same strings without a catch; an equal start and end is rejected as
    // well as a start after the end.
    if (startTime != null && endTime != null && parseTimestamp(startTime).getTime() >= parseTimestamp(endTime).getTime())
    {
      throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.START_END_TIME, true, new Object[] {startTime, endTime}));
    }

    // The report file must be new and its parent directory must exist; resolving the canonical
    // path first lets a bare name such as report.html, whose plain parent is null, resolve to the
    // working directory.
    if (htmlFilePath != null)
    {
      htmlFile = new File(htmlFilePath);

      if (htmlFile.exists())
      {
        throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.FILE_ALREADY_EXISTS, true));
      }

      if (htmlFile.isDirectory())
      {
        throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.INVALID_FILE_PATH, true));
      }

      File canonicalFile = null;
      File parentDir = null;

      try
      {
        canonicalFile = htmlFile.getCanonicalFile();
        parentDir = canonicalFile.getParentFile();

        if (parentDir == null || !parentDir.exists())
        {
          throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.INVALID_FILE_PATH, true));
        }
      }
      catch (IOException e)
      {
        throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.INVALID_FILE_PATH, true));
      }
    }

    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    ResultSet rs1 = null;

    try
    {
      conn = Action.getMGMTDBConnection();

      // Without a range every stored diagnosis row is read; with one, the two timestamps fill the
      // two bind positions of the BETWEEN query.
      if (startTime == null)
      {
        ps = conn.prepareStatement(SELECT_DIAGNOSIS_ALL);
      }
      else
      {
        ps = conn.prepareStatement(SELECT_DIAGNOSIS_BETWEEN);
      }

      int i = 1;
      logger.severe("cluster name = " + CHAUtil.getClusterName());

      if (startTime != null)
      {
        ps.setTimestamp(i++, parseTimestamp(startTime));
        ps.setTimestamp(i++, parseTimestamp(endTime));
      }

      rs = ps.executeQuery();

      LinkedList<Event> events = new LinkedList<Event>();

      while (rs.next())
      {
        Timestamp time = rs.getTimestamp("event_time");
        String containerName = rs.getString("target_name");
        String hostName = rs.getString("host_name");
        String instName = rs.getString("instance_name");
        boolean detected = rs.getString("state").equals(STATE_ABNORMAL);
        ChaDiagnosisMsgKey key = null;

        try
        {
          // valueOf throws for a name outside the enum; such rows are dropped before they touch
          // any tracking state.
          key = ChaDiagnosisMsgKey.valueOf(rs.getString("decision_name"));
        }
        catch (IllegalArgumentException e)
        {
          // Ignore unknown keys
        }

        if (key == null)
          continue;

        // getTarget returns the same Target object for the same container, host and instance,
        // which the identity-based sets and maps of this class rely on.
        Target tgt = Target.getTarget(containerName, hostName, instName);
        Event ev = new Event(time, tgt, key, detected);

        // Maintain list of open events
        updateOpenEvents(ev);

        // Chooses the rows to display: every row without a filter, only host-level rows with no
        // instance under the cluster option, otherwise only instance rows of the named database.
        // Open-event tracking above and the affected-incident lookup below still see every row, so
        // a hidden row can be listed as a cause of a shown one.
        if ((!cluster && dbName == null) || (cluster && instName == null) || (dbName != null && dbName.equals(containerName) && instName != null))
        {
          events.add(ev);
          // Only displayed events look for causes and register themselves to wait for later ones.
          findCauseIncidents(ev);
        }
        // Attaches the current row to any waiting event that lists this row's key as a possible
        // cause, including events registered earlier in this same row pass.
        findAffectedIncidents(ev);
      }

      /* Write an html file  if -htmlFile option is provided */
      if (!events.isEmpty() && htmlFilePath != null)
      {
        // The file is created only when at least one event will be printed; with no events nothing
        // is written to disk and only the console message appears.
        fileWriter = new BufferedWriter(new FileWriter(htmlFile));

        fileWriter.write("<!DOCTYPE html>\n");
        fileWriter.write("<html>\n");
        fileWriter.write("<head>\n");
        fileWriter.write("<style>\n");
        fileWriter.write("table, th, td {\n");
        fileWriter.write("    border: 1px solid black;\n");
        fileWriter.write("    border-collapse: collapse;\n");
        fileWriter.write("}\n");
        fileWriter.write("th, td {\n");
        fileWriter.write("    padding: 5px;\n");
        fileWriter.write("}\n");
        fileWriter.write("table {\n");
        fileWriter.write("    width: 80%;\n");
        fileWriter.write("}\n");
        fileWriter.write("</style>\n");
        fileWriter.write("</head>\n");
        fileWriter.write("<body>\n");
        fileWriter.write("<table style=\"width:80%\">\n");
        fileWriter.write("    <tr>\n");
        fileWriter.write("        <th>Timestamp</th>\n");
        fileWriter.write("        <th>Target Information</th>\n");
        fileWriter.write("        <th>Event Name </th>\n");
        fileWriter.write("        <th>Detected/Cleared</th>\n");
        fileWriter.write("    </tr>\n");
      }

      String detectedMsg = msgBndl.getMessage(CLSCHMsgID.DETECTED, false);
      String clearedMsg = msgBndl.getMessage(CLSCHMsgID.CLEARED, false);
      // Insertion-ordered so the summary lists each problem once, in the order it was first
      // printed.
      Set<ChaDiagnosisMsgKey> keySet = new LinkedHashSet<ChaDiagnosisMsgKey>();
      Timestamp monitoring_start_time = null;
      boolean nextrecord = false;

      /* Query Monitoring events only if a Time range is given and if there is atleast one event in that period */
      if (events.size() != 0)
      {
        // Monitoring history is read only with a time range; if the first returned event predates
        // the requested start, the window starts at that event instead.
        if (startTime != null)
        {
          if (events.get(0).time.before(Timestamp.valueOf(startTime)))
          {
            monitoring_start_time = events.get(0).time;
          }
          else
          {
            monitoring_start_time = Timestamp.valueOf(startTime);
          }

          // The diagnosis statement is finished once every row is in events, so it is closed
          // before ps is reassigned.
          CHAUtil.closeAutoCloseable(ps);
          // Each variant repeats the overlap clause once per UNION branch, giving six bind
          // variables; the filters mirror the event filter: all targets, only CLUSTERWARE targets,
          // or only DATABASE targets of the named container.
          if (!cluster && dbName == null)
          {
            ps = conn.prepareStatement("(" + START_MONITOR_SELECT +
                MONITOR_OVERLAP_CLAUSE +
                " UNION " + END_MONITOR_SELECT +
                MONITOR_OVERLAP_CLAUSE +
                ") order by 1,3,4,5 ");
          }
          else if (cluster)
          {
            ps = conn.prepareStatement("((" + START_MONITOR_SELECT +
                MONITOR_OVERLAP_CLAUSE +
                " AND target_type = 'CLUSTERWARE' )" +
                " UNION (" + END_MONITOR_SELECT +
                MONITOR_OVERLAP_CLAUSE +
                " AND target_type = 'CLUSTERWARE' )) order by 1,3,4,5 ");

          }
          else
          {
            // Escape quotes so the database name stays inside the SQL string literal
            String quotedDbName = dbName.replace("'", "''");
            ps = conn.prepareStatement("((" + START_MONITOR_SELECT +
                MONITOR_OVERLAP_CLAUSE +
                " AND target_type = 'DATABASE' AND CONTAINERNAME ='" +
                quotedDbName + "')" +
                " UNION (" + END_MONITOR_SELECT +
                MONITOR_OVERLAP_CLAUSE +
                " AND target_type = 'DATABASE' AND CONTAINERNAME ='" +
                quotedDbName + "')) order by 1,3,4,5 ");
          }
          // Positions 1 to 3 serve the start-record branch and 4 to 6 the end-record branch, each
          // as window start, window end, window end.
          ps.setTimestamp(1, monitoring_start_time);
          ps.setTimestamp(2, Timestamp.valueOf(endTime));
          ps.setTimestamp(3, Timestamp.valueOf(endTime));
          ps.setTimestamp(4, monitoring_start_time);
          ps.setTimestamp(5, Timestamp.valueOf(endTime));
          ps.setTimestamp(6, Timestamp.valueOf(endTime));
          rs1 = ps.executeQuery();
          nextrecord = rs1.next();
        }

        // events is non-empty inside this block, so the first next() succeeds and nextevent starts
        // true; without a range rs1 is never read because nextrecord stays false.
        Iterator<Event> eventIter = events.iterator();
        boolean nextevent = eventIter.hasNext();
        Event ev = eventIter.next();
        /* Merge the result set and list of events in the right order accordingly */
        while (nextrecord || nextevent)
        {
          // The end record of a still-running monitor has a NULL end_time; such rows are skipped
          // instead of being placed in the time order.
          if (nextrecord && rs1.getTimestamp("event_time") == null)
          {
            nextrecord = rs1.next();
            continue;
          }
          // Merges the two streams by time: a monitoring record goes first when it is not later
          // than the pending event, so equal times favour the record. Example: records at 10:00
          // and 10:30 with events at 10:00 and 10:20 print as record 10:00, event 10:00, event
          // 10:20, record 10:30.
          if (nextrecord && (!nextevent || !rs1.getTimestamp("event_time").after(ev.time)))
          {
            printMonitoringHistory(rs1.getTimestamp("event_time"), rs1
                .getString("instance_name"), rs1.getString("containername"), rs1.getString("host_name"), rs1
                .getString("label"), rs1.getString("event"), fileWriter);
            nextrecord = rs1.next();
          }
          else if (nextevent)
          {
            // Both state labels were fetched once before the loop and are reused for every event.
            String state = (ev.detected) ? detectedMsg : clearedMsg;

            keySet.add(ev.key);
            printEvents(ev, state, conn, fileWriter);
            nextevent = eventIter.hasNext();
            if (nextevent)
              ev = eventIter.next();
          }
        }
      }

      // Empty only when no event was printed; a database-side no-incident error is handled in the
      // catch below.
      if (keySet.size() == 0)
      {

        printNoIncident(htmlFilePath, fileWriter);
      }
      else
      {

        if (htmlFilePath != null)
        {
          fileWriter.write("</table>\n");
          fileWriter.write("<br><br>\n");
          fileWriter.write("<table>\n");
          fileWriter.write("    <tr>\n");
          fileWriter.write("        <th>Problem</th>\n");
          fileWriter.write("        <th>Description</th>\n");
          fileWriter.write("        <th>Cause</th>\n");
          fileWriter.write("        <th>Action</th>\n");
          fileWriter.write("    </tr>\n");
        }

        // getDescription, getCause and getAction each return another key whose text comes from the
        // same message bundle as the problem itself.
        for (ChaDiagnosisMsgKey key : keySet)
        {
          ChaDiagnosisMsgKey desc = key.getDescription();
          ChaDiagnosisMsgKey cause = key.getCause();
          ChaDiagnosisMsgKey action = key.getAction();

          if (htmlFilePath == null)
          {
            System.out.println("\nProblem: " + diagMsg.getString(key.toString()));
            System.out.println("Description: " + diagMsg.getString(desc.toString()));
            System.out.println("Cause: " + diagMsg.getString(cause.toString()));
            System.out.println("Action: " + diagMsg.getString(action.toString()));
          }
          else
          {
            // The row id is the problem text, so the links written by printEvents, which point to
            // that text after a hash, land on this row.
            fileWriter.write("    <tr id=\"");
            fileWriter.write(diagMsg.getString(key.toString()));
            fileWriter.write("\">\n");
            fileWriter.write("        <td>");
            fileWriter.write(diagMsg.getString(key.toString()));
            fileWriter.write("</td>\n");
            fileWriter.write("        <td>");
            fileWriter.write(diagMsg.getString(desc.toString()));
            fileWriter.write("</td>\n");
            fileWriter.write("        <td>");
            fileWriter.write(diagMsg.getString(cause.toString()));
            fileWriter.write("</td>\n");
            fileWriter.write("        <td>");
            fileWriter.write(diagMsg.getString(action.toString()));
            fileWriter.write("</td>\n");
            fileWriter.write("    </tr>\n");
          }
        }

        if (htmlFilePath != null)
          fileWriter.write("</table></body></html>\n");
      }
    }
    catch (FrameworkException e)
    {
      // Validation and file errors raised inside the block pass through unchanged instead of being
      // turned into internal errors by the generic catch.
      throw e;
    }
    catch (SQLException e)
    {
      // Error 20000 from the database is reported as no incidents rather than as a failure.
      if (e.getErrorCode() == ERROR_NO_INCIDENT)
      {

        try
        {
          printNoIncident(htmlFilePath, fileWriter);
        }
        catch (IOException ioe)
        {
          logger.log(Level.SEVERE, ioe.toString(), ioe);
          Output.msg(ioe.getMessage());
          throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.FILE_EXCEPTION, true));
        }
      }
      else if (e.getErrorCode() == ERROR_NO_TARGET && dbName != null)
      {
        // Only with a database filter is error 20001 reported as an unknown database; without one
        // it falls through to the internal error below.
        Output.msg(MessageBundle.getMessage(CLSCHMsgID.NO_DATABASE, true, new Object[] {dbName}));
      }
      else
      {
        logger.log(Level.SEVERE, e.toString(), e);
        throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
      }
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE, e.toString(), e);
      Output.msg(e.getMessage());
      throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.FILE_EXCEPTION, true));
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, e.toString(), e);
      throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
    }
    finally
    {
      // Runs whether the report finished or failed; a failure closing the HTML file becomes a file
      // error even after an otherwise successful run.
      CHAUtil.closeAutoCloseable(rs);
      CHAUtil.closeAutoCloseable(ps);
      CHAUtil.closeAutoCloseable(conn);
      if (fileWriter != null)
      {
        try
        {
          fileWriter.close();
        }
        catch (IOException e)
        {
          logger.log(Level.SEVERE, e.toString(), e);
          Output.msg(e.getMessage());
          throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.FILE_EXCEPTION, true));
        }
      }
    }
  }

  /**
   * Any event value other than start is printed as an end record; a non-null instance_name makes
   * the target a database instance, otherwise a host. The model label appears for starts and, on
   * the console only, for ends.
   */
  private void printMonitoringHistory(Timestamp time,
                                      String instance_name,
                                      String container_name,
                                      String host_name,
                                      String model,
                                      String event,
                                      BufferedWriter fileWriter) throws FrameworkException
  {
    if (event.equals("start"))
    {
      if (htmlFilePath == null)
      {
        if (instance_name != null)
          Output.msg(time.toString() + "  Started Monitoring Database " + container_name + " (" + instance_name + ") using model " + model);
        else
          Output.msg(time.toString() + "  Started Monitoring Host " + host_name + " using model " + model);
      }
      else
      {
        try
        {
          fileWriter.write("    <tr>\n");
          fileWriter.write("        <td>");
          fileWriter.write(time.toString());
          fileWriter.write("</td>\n");
          fileWriter.write("        <td>");
          if (instance_name != null)
          {
            fileWriter.write("Database " + container_name + " (" + instance_name + ")");
          }
          else
          {
            fileWriter.write("Host " + host_name);
          }
          fileWriter.write("</td>\n");
          fileWriter.write("        <td>");
          fileWriter.write(" Started monitoring using model ");
          fileWriter.write(model);
          fileWriter.write("</td>\n");
          fileWriter.write("        <td>");
          fileWriter.write("</td>\n");
          fileWriter.write("    </tr>\n");
        }
        catch (IOException e)
        {
          // Write failures are logged and raised as a file error, because this method declares
          // only FrameworkException.
          logger.log(Level.SEVERE, e.toString(), e);
          Output.msg(e.getMessage());
          throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.FILE_EXCEPTION, true));
        }
      }
    }
    else
    {
      if (htmlFilePath == null)
      {
        if (instance_name != null)
        {
          Output.msg(time.toString() + "  Ended Monitoring Database " + container_name + " (" + instance_name + ") using model " + model);
        }
        else
        {
          Output.msg(time.toString() + "  Ended Monitoring Host " + host_name + "  using model " + model);
        }
      }
      else
      {
        try
        {
          fileWriter.write("    <tr>\n");
          fileWriter.write("        <td>");
          fileWriter.write(time.toString());
          fileWriter.write("</td>\n");
          fileWriter.write("        <td>");
          if (instance_name != null)
          {
            fileWriter.write("Database " + container_name + " (" + instance_name + ")");
          }
          else
          {
            fileWriter.write("Host " + host_name);
          }
          fileWriter.write("</td>\n");
          fileWriter.write("        <td>");
          fileWriter.write(" Ended monitoring ");
          fileWriter.write("</td>\n");
          fileWriter.write("        <td>");
          fileWriter.write("</td>\n");
          fileWriter.write("    </tr>\n");
        }
        catch (IOException e)
        {
          logger.log(Level.SEVERE, e.toString(), e);
          Output.msg(e.getMessage());
          throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.FILE_EXCEPTION, true));
        }
      }
    }
  }

  /**
   * Prints one event row, then, for detections only, the top targets of each related signal and
   * the incidents linked as possible causes. The instance suffix stored on the Target follows the
   * problem text, e.g. target db1 with instance db1_1 prints Database db1, then the problem text,
   * then (db1_1).
   */
  private void printEvents(Event ev, String state, Connection conn, BufferedWriter fileWriter) throws SQLException, IOException
  {
    String keyVal = diagMsg.getString(ev.key.toString());

    if (htmlFilePath == null)
    {
      Output.msg(ev.time.toString() + "  " + ev.target + "  " + keyVal + ev.target.instance + " [" + state + "]");
    }
    else
    {
      fileWriter.write("    <tr>\n");
      fileWriter.write("        <td>");
      fileWriter.write(ev.time.toString());
      fileWriter.write("</td>\n");
      fileWriter.write("        <td>");
      fileWriter.write(ev.target.toString());
      fileWriter.write(ev.target.instance);
      fileWriter.write("</td>\n");
      // Links to the summary row whose id is the same problem text.
      fileWriter.write("        <td><a href=\"#");
      fileWriter.write(keyVal);
      fileWriter.write("\">");
      fileWriter.write(keyVal);
      fileWriter.write("</a></td>\n");
      fileWriter.write("        <td>");
      fileWriter.write(state);
      fileWriter.write("</td>\n");
      fileWriter.write("    </tr>\n");
    }

    if (ev.detected)
    {
      printCauseSignals(conn, fileWriter, ev);
      printCauseIncidents(ev, fileWriter);
    }
  }

  /**
   * For each signal tied to the event's problem, narrows the top-target lookup by scope and prints
   * the returned targets with their PDB children, writing a heading only when at least one target
   * comes back.
   */
  private void printCauseSignals(Connection conn, BufferedWriter fileWriter, Event ev) throws SQLException, IOException
  {
    CauseMap causeMap = CauseMap.getInstance();
    List<CauseMap.CauseBySignal> causeList = causeMap.getCauseBySignals(ev.key);

    if (causeList == null)
      return;

    for (CauseMap.CauseBySignal cause : causeList)
    {
      CauseSignal signal = cause.getCauseSignal();
      String dbScope = null;
      String hostScope = null;

      // DB passes the event's database, NODE its host and INSTANCE both; any other scope passes
      // both as null.
      switch (cause.getScope())
      {
      case DB:
        dbScope = ev.target.container;
        break;

      case NODE:
        hostScope = ev.target.host;
        break;

      case INSTANCE:
        dbScope = ev.target.container;
        hostScope = ev.target.host;
        break;

      default:
        break;
      }

      boolean firstLine = true;

      // The event's own time is passed, tying the lookup to the moment of detection.
      for (TopTargetBySignal target : TopTargetBySignal.getTopTargets(conn, ev.time, signal, dbScope, hostScope))
      {
        // Write to console output

        if (htmlFilePath == null)
        {
          // firstLine makes the heading, and in HTML the nested table, appear once per signal and
          // only if a target exists.
          if (firstLine)
          {
            firstLine = false;
            Output.msg("    Top Instances/PDBs by : " + signal.getName());
          }
          Output.msg("    Database " + target.getDbName() + "  Host " + target.getHostName() + "  Instance total  " +
                     decimalFormat.format(target.getValue()) + " " + signal.getUnit());
          for (TopTargetBySignal pdb : target.getChildren())
            Output.msg("    Database " + pdb.getDbName() + "  Host " + pdb.getHostName() + "  PDB " + pdb.getPdbName() +
                       "  " + decimalFormat.format(pdb.getValue()) + " " + signal.getUnit());
        }
        else
        {
          // Write to HTML file
          if (firstLine)
          {
            firstLine = false;
            fileWriter.write("    <tr>\n");
            fileWriter.write("        <td></td>\n");
            fileWriter.write("        <td colspan=\"2\"  align=\"center\" >\n");
            fileWriter.write("        Top Instances/PDBs by : " + signal.getName() + "<br>\n");
            fileWriter.write("                <table width=\"100%\" align=\"center\">\n");
            fileWriter.write("                <tr>\n");
            fileWriter.write("                <th>Database</th>\n");
            fileWriter.write("                <th>Host</th>\n");
            fileWriter.write("                <th>PDB Name</th>\n");
            fileWriter.write("                <th>Utilization</th>\n");
            fileWriter.write("                </tr>\n");
          }

          fileWriter.write("                <tr>\n");
          // The database and host cells span the instance-total row plus one row per PDB, e.g. two
          // PDBs give rowspan 3.
          fileWriter.write("                <td rowspan =\"" + (target.getChildren().size() + 1) + "\">" +
                           target.getDbName() + "</td>\n");
          fileWriter.write("                <td rowspan =\"" + (target.getChildren().size() + 1) + "\">" +
                           target.getHostName() + "</td>\n");
          fileWriter.write("                <td>  Instance total </td>\n");
          fileWriter.write("                <td align=\"right\">" + decimalFormat.format(target.getValue()) + " " +
                           signal.getUnit() + "</td>\n");
          fileWriter.write("                </tr>\n");

          for (TopTargetBySignal pdb : target.getChildren())
          {
            fileWriter.write("                <tr>\n");
            fileWriter.write("                <td> " + pdb.getPdbName() + "</td>\n");
            fileWriter.write("                <td align=\"right\">" + decimalFormat.format(pdb.getValue()) + " " +
                             signal.getUnit() + "</td>\n");
            fileWriter.write("                </tr>\n");
          }
        }
      }

      // Close the nested table only if it was opened
      if (fileWriter != null && !firstLine)
      {
        // Closes the nested table, its cell and the outer row opened with the first target.
        fileWriter.write("                </table>\n");
        fileWriter.write("        </td>\n");
        fileWriter.write("        <td></td>\n");
        fileWriter.write("    </tr>\n");
      }
    }
  }

  // Find any open events that this event may be caused by
  private void findCauseIncidents(Event ev)
  {
    // Looks up the problems that may cause this event's problem and, in a first pass, links every
    // target currently open for each of them; addCause drops targets outside the cause's scope.
    CauseMap causeMap = CauseMap.getInstance();
    List<CauseMap.CauseByProblem> causeList = causeMap.getCauseByProblems(ev.key);

    if (causeList == null)
      return;

    for (CauseMap.CauseByProblem cause : causeList)
    {
      ChaDiagnosisMsgKey causeKey = cause.getProblem();
      Set<Target> causeTargets = openEvents.get(causeKey);

      if (causeTargets != null)
      {
        for (Target causeTarget : causeTargets)
          ev.addCause(causeKey, causeTarget, cause.getScope());
      }
    }

    // The second pass registers the event under each cause key so causes appearing later can still
    // attach; a detection replaces any earlier event for the same target and a clearing removes
    // it, ending the wait.
    for (CauseMap.CauseByProblem cause : causeList)
    {
      ChaDiagnosisMsgKey causeKey = cause.getProblem();
      Map<Target, Event> eventMap = watchEvents.get(causeKey);

      if (eventMap == null)
      {
        eventMap = new HashMap<Target, Event>();
        watchEvents.put(causeKey, eventMap);
      }

      if (ev.detected)
      {
        eventMap.put(ev.target, ev);
      }
      else
      {
        eventMap.remove(ev.target);
      }
    }
  }

  // Maintain a list of open events
  private void updateOpenEvents(Event ev)
  {

    // Clearings are held back while rows share a timestamp, so an event detected at the instant a
    // cause clears still finds that cause open. Example: cause A clears on a host and problem B is
    // detected there, both at 10:00; B sees A open, and A is removed when the first row after
    // 10:00 arrives. lastTime starts null, so the first row takes this branch with nothing
    // pending.
    if (!ev.time.equals(lastTime))
    {

      // The set of closed events is NOT ORDERED
      // so if the current time does not match
      // the last time, really close the events
      for (Event ev2drop : closedEvents)
      {
        Set<Target> targets = openEvents.get(ev2drop.key);

        // A clearing whose target was never opened for that key is only logged, not treated as an
        // error.
        if ((targets == null) || !targets.remove(ev2drop.target))
        {
          logger.warning("event cleared before opened: "
              + ev2drop.target.container + " "
              + ev2drop.target.host
              + " " + ev2drop.target.instance
              + " " + ev2drop.key.toString());
        }
      }
      closedEvents.clear();
      lastTime = ev.time;
    }

    // A detection opens the target at once; a clearing waits in closedEvents until the time
    // changes.
    if (ev.detected)
    {
      Set<Target> targets = openEvents.get(ev.key);

      if (targets == null)
      {
        targets = new LinkedHashSet<Target>();
        openEvents.put(ev.key, targets);
      }

      targets.add(ev.target);
    }
    else
    {
      closedEvents.add(ev);
    }
  }

  // Find any events that this event may be affecting
  private void findAffectedIncidents(Event ev)
  {
    // Waiting events for this key were registered by findCauseIncidents; each one's cause list is
    // read again to find the scope to apply, and it is non-null because an event is registered
    // only under a key taken from that list.
    Map<Target, Event> eventMap = watchEvents.get(ev.key);

    if (eventMap != null)
    {
      for (Event ev2watch : eventMap.values())
      {
        // Enum constants compare by identity, so == matches the key exactly; a key listed under
        // several scopes may add the target more than once, and the set keeps one copy.
        for (CauseMap.CauseByProblem cause : CauseMap.getInstance().getCauseByProblems(ev2watch.key))
        {
          if (cause.getProblem() == ev.key)
            ev2watch.addCause(ev.key, ev.target, cause.getScope());
        }
      }
    }
  }

  /**
   * Prints nothing when addCause never accepted a cause for this event; otherwise lists each cause
   * key with its targets in the order they were added.
   */
  private void printCauseIncidents(Event ev, BufferedWriter fileWriter) throws SQLException, IOException
  {
    if (ev.causeMap == null)
      return;

    if (htmlFilePath == null)
      Output.msg("\n    This may be caused by the following incidents:");
    else
    {
      fileWriter.write("    <tr>\n");
      fileWriter.write("        <td></td>\n");
      fileWriter.write("        <td colspan=\"2\" > &emsp; \n");
      fileWriter.write("\t  This may be caused by the following incidents: <ul> \n");
    }

    for (ChaDiagnosisMsgKey key : ev.causeMap.keySet())
    {
      for (Target tgt : ev.causeMap.get(key))
      {
        String keyStr = diagMsg.getString(key.toString());

        if (htmlFilePath == null)
          Output.msg("    " + tgt + "  Host " + tgt.host + "  " + keyStr + tgt.instance);
        else
          fileWriter.write("        <li>" + tgt + "  Host " + tgt.host + "  " + keyStr + tgt.instance + "</li>\n");
      }
    }

    // In console mode fileWriter is null, so this closes only the HTML list and row.
    if (fileWriter != null)
    {
      fileWriter.write("        </ul>\n");
      fileWriter.write("        </td>\n");
      fileWriter.write("        <td></td>\n");
      fileWriter.write("    </tr>\n");
    }

  }

  /**
   * Prints the no-incident message to the console in both output modes.
   */
  private void printNoIncident(String htmlFilePath, BufferedWriter fileWriter) throws IOException
  {
    Output.msg(msgBndl.getMessage(CLSCHMsgID.NO_INCIDENT, false));
  }

  /**
   * Accepts the JDBC escape format yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other text becomes a syntax
   * error that quotes the value.
   */
  private Timestamp parseTimestamp(String timeStr) throws FrameworkException
  {
    try
    {
      return Timestamp.valueOf(timeStr);
    }
    catch (IllegalArgumentException e)
    {
      throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true, new Object[] {timeStr}));
    }
  }

  /**
   * Interned place where an event happened. Equality is default object identity, which works in
   * this class's sets and maps because getTarget hands out one instance per container, host and
   * instance triple.
   */
  private static class Target
  {
    /**
     * Static, so targets are shared by every report built while the class is loaded, and entries
     * are never removed.
     */
    private static Map<String, Target> targets = new HashMap<String, Target>();

    private String container;
    private String host;
    private String instance;
    private String targetStr;

    public static Target getTarget(String container, String host, String instance)
    {
      // Concatenation turns a null part into the text null, so a host-level row still gets a
      // stable key, e.g. db1 host1 null.
      String key = container + " " + host + " " + instance;
      Target tgt = targets.get(key);

      if (tgt == null)
      {
        tgt = new Target(container, host, instance);
        targets.put(key, tgt);
      }

      return tgt;
    }

    public Target(String container, String host, String instance)
    {
      this.container = container;
      this.host = host;
      // A non-null instance marks a database instance and is stored already wrapped as a space
      // plus the name in parentheses, for appending after other text; without one the target is a
      // host and the suffix is empty.
      if (instance != null)
      {
        this.instance = " (" + instance + ")";
        targetStr = "Database " + container;
      }
      else
      {
        this.instance = "";
        targetStr = "Host " + host;
      }
    }

    @Override
    public String toString()
    {
      return targetStr;
    }
  }

  /**
   * One diagnosis row; causeMap stays null until addCause accepts a cause, which
   * printCauseIncidents uses to skip events with none.
   */
  private static class Event
  {
    private Timestamp time;
    private Target target;
    private ChaDiagnosisMsgKey key;
    private boolean detected;
    private Map<ChaDiagnosisMsgKey, Set<Target>> causeMap;

    public Event(Timestamp time, Target target, ChaDiagnosisMsgKey key, boolean detected)
    {
      this.time = time;
      this.target = target;
      this.key = key;
      this.detected = detected;
    }

    /**
     * Scope decides whether a cause target applies: CLUSTER accepts any, DB needs the same
     * database, DB_REMOTE the same database on a different host. Example: an event on db1 at host1
     * accepts a DB_REMOTE cause on db1 at host2 but not one on host1. Any other scope throws.
     */
    public void addCause(ChaDiagnosisMsgKey causeKey, Target causeTgt, CauseMap.Scope scope)
    {
      switch (scope)
      {
      case CLUSTER:
        break;

      case DB:

        if (!target.container.equals(causeTgt.container))
          return;
        break;

      case DB_REMOTE:

        if (!target.container.equals(causeTgt.container)
            || target.host.equals(causeTgt.host))
          return;
        break;

      default:

        throw new UnsupportedOperationException("scope " + scope + " not supported for " + key);
      }

      // Created on the first accepted cause and insertion-ordered so causes print in the order
      // found; the set keeps one copy of a target added twice for the same key.
      if (causeMap == null)
        causeMap = new LinkedHashMap<ChaDiagnosisMsgKey, Set<Target>>();

      Set<Target> causeTargets = causeMap.get(causeKey);

      if (causeTargets == null)
      {
        causeTargets = new LinkedHashSet<Target>();
        causeMap.put(causeKey, causeTargets);
      }

      causeTargets.add(causeTgt);
    }
  }
}
