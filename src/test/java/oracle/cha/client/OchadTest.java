/*
 * Starts one ochad server inside the test JVM for the whole class and drives it with chactl. The
 * tests cover monitoring, status and diagnosis writing. The server thread is shared by every test,
 * while CliTest gives each test a new cluster copy and a new in-memory repository. Tests that
 * start cluster monitoring end it with UnmonitorAction.unmonitorCluster, so the next test sees a
 * clean state. Two tests also poll: the setup waits until the port accepts connections, and
 * waitForDiagnosis waits until monitoring has written its rows.
 */
package oracle.cha.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.cha.config.CHAConstants;
import oracle.cha.impl.nativesystem.ManagementDatabaseException;
import oracle.cha.impl.nativesystem.NativeSystem;
import oracle.cha.server.CHADDriver;

/**
 * Runs ochad in this JVM and chactl against it.
 */
class OchadTest extends CliTest
{
   @BeforeAll
   static void startOchad() throws Exception
   {
      // Port 0 lets the system pick a free port. The socket is closed before ochad binds, so only
      // the number is kept.
      try (ServerSocket sock = new ServerSocket(0))
      {
         System.setProperty("oracle.cha.port", String.valueOf(sock.getLocalPort()));
      }
      // CHADDriver.main runs on its own thread. The test thread returns as soon as the port
      // answers.
      Thread ochad = new Thread(() ->
      {
         try
         {
            CHADDriver.main(new String[0]);
         }
         catch (Exception e)
         {
            // Runnable cannot throw checked exceptions, so a startup failure is rethrown unchecked
            // on the server thread.
            throw new IllegalStateException(e);
         }
      });
      // As a daemon, the server thread cannot keep the JVM alive after the tests end.
      ochad.setDaemon(true);
      ochad.start();
      // Connection attempts repeat up to 100 times, 100 ms apart, so ochad has about 10 seconds to
      // open its port.
      for (int i = 0; i < 100; i++)
      {
         try (Socket sock = new Socket(InetAddress.getLoopbackAddress(), CHADDriver.getPort()))
         {
            return;
         }
         catch (IOException e)
         {
            Thread.sleep(100);
         }
      }
   }

   @Test
   void monitorUnmonitorAndStatus() throws Exception
   {
      // The message supplier shows what chactl printed if the exit code is wrong.
      assertEquals(0, chactl("monitor", "cluster"), () -> out);
      chactl("status");
      assertEquals("Monitoring nodes node1\nNot monitoring any database\n", out);
      assertEquals(0, chactl("monitor", "database", "-db", "orcl"));
      chactl("status", "-verbose");
      assertEquals("Monitoring nodes node1 using model DEFAULT_CLUSTER\n"
                   + "Database orcl: instances orcl_1, orcl_2, model DEFAULT_DB\n", out);
      chactl("status", "database", "-db", "orcl");
      assertEquals("Database orcl is monitored using model DEFAULT_DB\nMonitoring instance orcl_1 on node node1\n"
                   + "Monitoring instance orcl_2 on node node1\n", out);
      // A second monitor of the same database fails, and both lines of the message are compared
      // exactly.
      assertEquals(1, chactl("monitor", "database", "-db", "orcl"));
      assertEquals("CLSCH-2024: Failed to start monitoring database \"orcl\".\nMonitoring already started.\n", out);
      assertEquals(1, chactl("monitor", "database", "-db", "sales"));
      assertTrue(out.contains("It will be monitored when it starts."), out);
      // d2 is a DATABASE model whose parameters are copied row by row from model_id 2.
      sql("INSERT INTO cha_model_config_tbl (label, comp_type) VALUES ('d2', 'DATABASE')",
          "INSERT INTO cha_model_param SELECT (SELECT model_id FROM cha_model_config_tbl WHERE label = 'd2'), "
          + "signal_name, mean, stddev, num_points FROM cha_model_param WHERE model_id = 2");
      // Switching an already monitored database to another model needs -force.
      assertEquals(1, chactl("monitor", "database", "-db", "orcl", "-model", "d2"));
      assertTrue(out.startsWith("CLSCH-2021:"), out);
      assertEquals(0, chactl("monitor", "database", "-db", "orcl", "-model", "d2", "-force"));
      chactl("status", "database", "-db", "orcl", "-verbose");
      assertTrue(out.startsWith("Database orcl is monitored using model d2\n"), out);
      // Writing the saved configuration directly back to DEFAULT_DB is expected to report a
      // change.
      assertTrue(new SaveConfig(null, "DEFAULT_DB", false, CHAConstants.COMPSTR_DB, "orcl").isUpdated());
      assertEquals(0, chactl("unmonitor", "database", "-db", "orcl"));
      chactl("status", "database");
      assertEquals("Not monitoring any database\n", out);
      UnmonitorAction.unmonitorCluster();
      chactl("status", "cluster");
      assertEquals("Not monitoring any node\n", out);
   }

   @Test
   void statusWithoutOchadOrResource() throws Exception
   {
      String port = System.getProperty("oracle.cha.port");
      // The port of a just-closed socket has no listener, so chactl gets no answer there.
      try (ServerSocket sock = new ServerSocket(0))
      {
         System.setProperty("oracle.cha.port", String.valueOf(sock.getLocalPort()));
      }
      try
      {
         assertEquals(1, chactl("status"));
         assertTrue(out.startsWith("Failed to get the status: ochad is not answering"), out);
      }
      finally
      {
         // The real port is restored in finally so later tests still reach the shared ochad.
         System.setProperty("oracle.cha.port", port);
      }
      // Appending an empty node list is expected to make status report that nothing runs, with
      // exit code 0 instead of a connection error.
      Files.writeString(dir.resolve("cluster.properties"), "cha.nodes=\n", java.nio.file.StandardOpenOption.APPEND);
      assertEquals(0, chactl("status"));
      assertEquals("Cluster Health Analyzer is not running on any node of the cluster.\n", out);
   }

   @Test
   void monitorClusterWithoutClusterName() throws Exception
   {
      // The cluster properties are overwritten with only the local node, and no cluster name,
      // which gives 2026.
      Files.writeString(dir.resolve("cluster.properties"), "node.local=node1\n");
      assertEquals(1, chactl("monitor", "cluster"));
      assertTrue(out.startsWith("CLSCH-2026:"), out);
   }

   @Test
   void monitoringWritesDiagnosis() throws Exception
   {
      assertEquals(0, chactl("monitor", "cluster"));
      // Each sample is stamped one second after the current time, and its value is filled in by
      // format.
      String sample = "INSERT INTO cha_sample VALUES (DATEADD(SECOND, 1, CURRENT_TIMESTAMP), 'cluster1', 'node1', NULL, "
                      + "NULL, 'cpuusagepercent', %d)";
      // 99 is expected to raise HOST_CPU_HIGH, and the later 20 to clear it. Each check waits for
      // the row count to grow.
      sql(String.format(sample, 99));
      assertEquals("HOST_CPU_HIGH ABNORMAL", waitForDiagnosis(1));
      sql(String.format(sample, 20));
      assertEquals("HOST_CPU_HIGH NORMAL", waitForDiagnosis(2));
      UnmonitorAction.unmonitorCluster();
      // The window reaches 2099 so that it covers the current time at which monitoring wrote its
      // rows.
      assertEquals(0, chactl("query", "diagnosis", "-start", "2026-01-01 00:00:00", "-end", "2099-01-01 00:00:00"));
      assertTrue(out.contains("Started Monitoring Host node1 using model DEFAULT_CLUSTER\n")
                 && out.contains("Host CPU Utilization High [detected]\n") && out.contains("Ended Monitoring Host node1"),
                 out);
   }

   /** The last of the first count diagnosis rows, once monitoring wrote them. */
   private String waitForDiagnosis(int count) throws Exception
   {
      // Polls up to 150 times, 100 ms apart, with a new connection each time. That is about 15
      // seconds before it gives null.
      for (int i = 0; i < 150; i++)
      {
         try (Connection conn = Action.getMGMTDBConnection())
         {
            // The rows are ordered by event_time and limited to count. The value of row number
            // count is returned only once that many rows exist.
            ResultSet rs = conn.createStatement().executeQuery("SELECT decision_name || ' ' || state FROM cha_diagnosis "
                                                               + "ORDER BY event_time LIMIT " + count);
            for (int n = 1; rs.next(); n++)
               if (n == count)
                  return rs.getString(1);
         }
         Thread.sleep(100);
      }
      return null;
   }

   @Test
   void dynamicCalibration() throws Exception
   {
      // There are 800 host samples, and abnormalFrom equals count, so all of them stay 10 + i %
      // 10. Host samples skip db_time_per_call.
      samples("cluster1", "node1", null, 800, 800);
      assertEquals(0, chactl("calibrate", "cluster", "-model", "dyn1", "-timeranges", "dyn"));
      assertEquals(0, chactl("export", "model", "-name", "dyn1", "-file", dir.resolve("dyn1").toString()));
      assertEquals(0, chactl("monitor", "cluster"));
      // While the cluster is monitored, this calibration escapes as a RuntimeException instead of
      // an exit code.
      assertThrows(RuntimeException.class, () -> chactl("calibrate", "cluster", "-model", "dyn2", "-timeranges", "dyn"));
      // Monitoring is stopped here because ochad is shared with the other tests.
      UnmonitorAction.unmonitorCluster();
   }

   @Test
   void watchesTheMgmtdb() throws Exception
   {
      // With the repository URL set, the repository watch reports node1.
      assertArrayEquals(new String[] {"node1"}, new NativeSystem().monitorManagementDatabase());
      System.clearProperty("oracle.cha.mgmtdb.url");
      // The cleared URL is set again by the next test's setup.
      assertThrows(ManagementDatabaseException.class, () -> new NativeSystem().monitorManagementDatabase());
   }
}
