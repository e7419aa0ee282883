/*
 * Tests chactl calibrate and chactl query calibration against samples added for a cluster host and
 * a database instance before each test. Each call returns the command's exit status and leaves its
 * output in out.
 */
package oracle.cha.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.cha.util.CHAUtil;

class CalibrationTest extends CliTest
{
   /**
    * The time range that calibrateCluster expects the model to report back verbatim.
    */
   private static final String TWO_HOURS = "start=2026-01-01 00:00:00,end=2026-01-01 02:00:00";

   @BeforeEach
   void addSamples() throws Exception
   {
      samples("cluster1", "node1", null, 2160, 2160);
      samples("orcl", "node1", "orcl_1", 1000, 1000);
   }

   @Test
   void calibrateCluster()
   {
      assertEquals(0, chactl("calibrate", "cluster", "-model", "m1", "-timeranges", TWO_HOURS));
      chactl("query", "model", "-name", "m1", "-verbose");
      assertTrue(out.contains("Calibration Target Name: cluster1\n") && out.contains("Calibration OS: ")
                 && out.contains("Calibration Data Time Ranges: " + TWO_HOURS + "\n")
                 && out.contains("Calibration KPI Set: not specified\n") && out.contains("Calibration Date: 20"), out);
      // Calibrating an existing model again fails with CLSCH-2007, while -force with -include is
      // accepted.
      assertEquals(1, chactl("calibrate", "cluster", "-model", "m1"));
      assertTrue(out.startsWith("CLSCH-2007:"), out);
      assertEquals(0, chactl("calibrate", "cluster", "-model", "m1", "-force", "-include", "m1"));
   }

   @Test
   void calibrateDatabase()
   {
      assertEquals(0, chactl("calibrate", "database", "-db", "orcl", "-model", "d1", "-kpiset",
                             "name=CPUPERCENT min=0 max=90"));
      chactl("query", "model", "-name", "d1", "-verbose");
      assertTrue(out.contains("Target Type: DATABASE\n") && out.contains("KPI Set: name=CPUPERCENT min=0 max=90\n"), out);
   }

   @Test
   void calibrationErrors() throws Exception
   {
      // CPUPERCENT at most 14 leaves 500 points, fewer than the 720 needed, and the message states
      // both numbers.
      assertEquals(1, chactl("calibrate", "database", "-db", "orcl", "-model", "d1", "-kpiset",
                             "name=CPUPERCENT min=0 max=14"));
      assertEquals("CLSCH-2045: Not enough data points to calibrate: 500 found, 720 needed.\n", out);
      // DBTIMEPERCALL is not a cluster KPI; queryCalibration shows it absent from the cluster's
      // statistics.
      assertEquals(1, chactl("calibrate", "cluster", "-model", "m1", "-kpiset", "name=DBTIMEPERCALL min=0 max=9"));
      assertTrue(out.startsWith("CLSCH-2046:"), out);
      // An end time that is not a time is rejected with CLSCH-2002.
      assertEquals(1, chactl("calibrate", "cluster", "-model", "m1", "-timeranges", "start=2026-01-01,end=x"));
      assertTrue(out.startsWith("CLSCH-2002:"), out);
      try (Connection conn = Action.getMGMTDBConnection())
      {
         // While this connection holds the calibration lock, calibrate fails with CLSCH-2044;
         // after the connection closes, the same command succeeds.
         assertTrue(CHAUtil.getGlobalLock(conn, "calibration lock"));
         assertEquals(1, chactl("calibrate", "cluster", "-model", "m1"));
         assertTrue(out.startsWith("CLSCH-2044:"), out);
      }
      assertEquals(0, chactl("calibrate", "cluster", "-model", "m1"));
   }

   @Test
   void queryCalibration()
   {
      assertEquals(0, chactl("query", "calibration", "-cluster"));
      // The cluster's 2160 points give CPUPERCENT from 10 to 19 with mean 14.5, and no
      // instance-only KPI appears.
      assertTrue(out.contains("Number of data points : 2160 (a calibration needs 720)\n")
                 && out.contains("CPUPERCENT : min 10.00  max 19.00  mean 14.50  stddev 2.87\n")
                 && !out.contains("DBTIMEPERCALL"), out);
      assertEquals(0, chactl("query", "calibration", "-db", "orcl", "-timeranges", TWO_HOURS, "-kpiset",
                             "name=CPUPERCENT min=0 max=14"));
      assertTrue(out.contains("Number of data points : 500 ") && out.contains("DBTIMEPERCALL : min 10.00"), out);
      // An interval of 1 reports the hour from 02:00 to 03:00, holding 720 points.
      assertEquals(0, chactl("query", "calibration", "-cluster", "-interval", "1"));
      assertTrue(out.contains("Interval : 2026-01-01 02:00:00.0 - 2026-01-01 03:00:00.0\nNumber of data points : 720"),
                 out);
      // An interval of 0, and naming both -cluster and -db, each make the query fail with status
      // 1.
      assertEquals(1, chactl("query", "calibration", "-cluster", "-interval", "0"));
      assertEquals(1, chactl("query", "calibration", "-cluster", "-db", "orcl"));
   }
}
