/*
 * Checks exporting repository samples to CSV and replaying that CSV through a model offline. The
 * setup stores 30 host samples at five-second steps. Samples from i = 10 on are 95, and one lone
 * cpuusagepercent sample of 10 follows at 00:03:00. The expected detection and clearing times in
 * the tests come from those values.
 */
package oracle.cha.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OfflineTest extends CliTest
{
   private String file;

   @BeforeEach
   void exportSamples() throws Exception
   {
      // Values run 10 + i % 10 for i below 10 and 95 from i = 10 on, which is 00:00:50. The last
      // sample falls at 00:02:25.
      samples("cluster1", "node1", null, 30, 10);
      sql("INSERT INTO cha_sample VALUES (TIMESTAMP '2026-01-01 00:03:00', 'cluster1', 'node1', NULL, NULL, "
          + "'cpuusagepercent', 10)");
      file = dir.resolve("samples.csv").toString();
   }

   @Test
   void exportRepository() throws Exception
   {
      assertEquals(0, chactl("export", "repository", "-file", file));
      // The 32 lines are one header, the 30 five-second rows and the 00:03:00 row.
      assertEquals(32, Files.readAllLines(dir.resolve("samples.csv")).size());
      String csv = Files.readString(dir.resolve("samples.csv"));
      // Signal columns come in alphabetical order, and a host row leaves the instance empty. Row i
      // = 0 holds 10 + 0 = 10 for every signal.
      assertTrue(csv.startsWith("time,host,instance,asm_db_bytes_read_persec,asm_db_bytes_write_persec,"
                                + "asm_db_throughput,cpuusagepercent\n2026-01-01 00:00:00,node1,,10.0,10.0,10.0,10.0\n"), csv);
      assertEquals(1, chactl("export", "repository", "-file", file));
      assertTrue(out.startsWith("CLSCH-2048:"), out);
      // Both ends are included: 01:00 to 01:30 gives seven rows plus the header, which is 8 lines.
      assertEquals(0, chactl("export", "repository", "-file", file + "2", "-start", "2026-01-01 00:01:00", "-end",
                             "2026-01-01 00:01:30"));
      assertEquals(8, Files.readAllLines(dir.resolve("samples.csv2")).size());
      // Times without a date are a syntax error.
      assertEquals(1, chactl("export", "repository", "-file", file + "3", "-start", "01:00", "-end", "02:00"));
      assertTrue(out.startsWith("CLSCH-2001:"), out);
   }

   @Test
   void testOffline()
   {
      chactl("export", "repository", "-file", file);
      assertEquals(0, chactl("test", "offline", "-model", "DEFAULT_CLUSTER", "-file", file));
      // Detection comes at the first 95 row, 00:00:50. Both problems are expected to clear at the
      // 00:03:00 row, although that row has only cpuusagepercent.
      assertEquals("2026-01-01 00:00:50.0  node1  Host CPU Utilization High  detected\n"
                   + "2026-01-01 00:00:50.0  node1  Host I/O High  detected\n"
                   + "2026-01-01 00:03:00.0  node1  Host CPU Utilization High  cleared\n"
                   + "2026-01-01 00:03:00.0  node1  Host I/O High  cleared\n", out);
      assertEquals(0, chactl("test", "offline", "-model", "DEFAULT_CLUSTER", "-file", file, "-start",
                             "2026-01-01 00:01:00", "-end", "2026-01-01 00:02:00"));
      // The first row in the window is already abnormal, so detection is reported at 01:00.
      // Nothing clears before the window ends at 02:00.
      assertEquals("2026-01-01 00:01:00.0  node1  Host CPU Utilization High  detected\n"
                   + "2026-01-01 00:01:00.0  node1  Host I/O High  detected\n", out);
      assertEquals(1, chactl("test", "offline", "-model", "m9", "-file", file));
      assertTrue(out.startsWith("CLSCH-2005:"), out);
      assertEquals(1, chactl("test", "offline", "-model", "DEFAULT_CLUSTER", "-file", file + "x"));
      assertTrue(out.startsWith("CLSCH-2049:"), out);
      assertEquals(1, chactl("test", "offline", "-model", "DEFAULT_CLUSTER", "-file", file, "-start", "x", "-end", "y"));
      assertTrue(out.startsWith("CLSCH-2001:"), out);
   }

   @Test
   void badRowFailsTheOfflineTest() throws Exception
   {
      Files.writeString(dir.resolve("bad.csv"), "time,cpuusagepercent\n2026-01-01 00:00:00,1,2\n");
      // The data row has one value more than the header names. The test expects only a generic
      // failure line and exit code 1.
      assertEquals(1, chactl("test", "offline", "-model", "DEFAULT_CLUSTER", "-file", dir.resolve("bad.csv").toString()));
      assertEquals("Offline test failed\n", out);
   }
}
