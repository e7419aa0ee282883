/*
 * Checks how chactl reports diagnosis rows from the repository as text, as HTML and through
 * filters and time windows. The setup stores one database instance's samples, a PDB sample, three
 * diagnosis rows and a monitoring history row. Each test then compares chactl's printed output,
 * which CliTest collects in out. The host and database incidents both start at 00:00:50, and the
 * database incident clears at 00:01:40. That lets the tests tell the cluster filter, the database
 * filter and the window limits apart.
 */
package oracle.cha.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiagnosisTest extends CliTest
{
   /**
    * The first %s completes the time after the hour as minutes:seconds, and the second supplies
    * the remaining column values as SQL literals.
    */
   private static final String DIAG = "INSERT INTO cha_diagnosis VALUES (TIMESTAMP '2026-01-01 00:%s', %s)";

   @BeforeEach
   void addDiagnosis() throws Exception
   {
      // With abnormalFrom 0, all 20 samples of every signal are 95. They fall five seconds apart,
      // from 00:00:00 to 00:01:35.
      samples("orcl", "node1", "orcl_1", 20, 0);
      // The PDB1 sample of 60 shares its 00:00:50 time with the two ABNORMAL rows, so it can
      // appear in the top-consumer list of that incident.
      sql("INSERT INTO cha_sample VALUES (TIMESTAMP '2026-01-01 00:00:50', 'orcl', 'node1', 'orcl_1', 'PDB1', "
          + "'cpuusagepercent', 60)",
          String.format(DIAG, "00:50", "'CLUSTERWARE', 'cluster1', 'node1', NULL, 'HOST_CPU_HIGH', 'ABNORMAL'"),
          String.format(DIAG, "00:50", "'DATABASE', 'orcl', 'node1', 'orcl_1', 'DB_CPU_HIGH', 'ABNORMAL'"),
          String.format(DIAG, "01:40", "'DATABASE', 'orcl', 'node1', 'orcl_1', 'DB_CPU_HIGH', 'NORMAL'"),
          "INSERT INTO cha_monitor_history VALUES (2, 'DATABASE', 'orcl', 'node1', 'orcl_1', "
          + "TIMESTAMP '2026-01-01 00:00:10', TIMESTAMP '2026-01-01 00:02:00')");
   }

   @Test
   void queryDiagnosis()
   {
      // Both ABNORMAL rows are stamped 00:00:50. The expected text lists the host incident first,
      // then the database incident.
      assertEquals(0, chactl("query", "diagnosis"));
      // Sample i = 10 falls at 00:00:50 and holds 95, so the instance total prints as 95.00 %
      // above PDB1's 60.00 %.
      assertTrue(out.startsWith("2026-01-01 00:00:50.0  Host node1  Host CPU Utilization High [detected]\n"
         + "    Top Instances/PDBs by : CPU utilization\n"
         + "    Database orcl  Host node1  Instance total  95.00 %\n"
         + "    Database orcl  Host node1  PDB PDB1  60.00 %\n\n"
         + "    This may be caused by the following incidents:\n"
         + "    Database orcl  Host node1  Database CPU Utilization High (orcl_1)\n"
         + "2026-01-01 00:00:50.0  Database orcl  Database CPU Utilization High (orcl_1) [detected]\n"), out);
      // The database incident's list of related incidents is expected to name the host incident in
      // turn.
      assertTrue(out.contains("incidents:\n    Host node1  Host node1  Host CPU Utilization High\n"), out);
      // After the last incident, a description block follows for each problem that appeared.
      assertTrue(out.contains("Database CPU Utilization High (orcl_1) [cleared]\n\nProblem: Host CPU Utilization High\n"
         + "Description: The CPU utilization of the host"), out);
      assertTrue(out.contains("Problem: Database CPU Utilization High\n"), out);
   }

   @Test
   void filtersAndWindow()
   {
      assertEquals(0, chactl("query", "diagnosis", "-cluster"));
      // The cluster filter keeps the host incident and drops the database rows.
      assertTrue(out.contains("Host node1") && !out.contains("(orcl_1) [cleared]"), out);
      assertEquals(0, chactl("query", "diagnosis", "-db", "orcl"));
      // The database filter does the reverse.
      assertTrue(!out.contains("Host CPU Utilization High [") && out.contains("(orcl_1) [cleared]"), out);
      // The monitoring history runs from 00:00:10 to 00:02:00 and overlaps this window. Its start
      // line is expected first even though it lies before -start. The 00:00:50 detections are not
      // listed.
      assertEquals(0, chactl("query", "diagnosis", "-start", "2026-01-01 00:01:00", "-end", "2026-01-01 00:03:00"));
      assertTrue(out.startsWith("2026-01-01 00:00:10.0  Started Monitoring Database orcl (orcl_1) using model DEFAULT_DB\n"
         + "2026-01-01 00:01:40.0  Database orcl  Database CPU Utilization High (orcl_1) [cleared]\n"
         + "2026-01-01 00:02:00.0  Ended Monitoring Database orcl (orcl_1) using model DEFAULT_DB\n"), out);
      assertEquals(0, chactl("query", "diagnosis", "-start", "2026-01-02 00:00:00", "-end", "2026-01-03 00:00:00"));
      assertEquals("No incidents were found.\n", out);
      // A window whose start equals its end is rejected with 2051 rather than reported as empty.
      assertEquals(1, chactl("query", "diagnosis", "-start", "2026-01-02 00:00:00", "-end", "2026-01-02 00:00:00"));
      assertTrue(out.startsWith("CLSCH-2051:"), out);
      // The cluster and database filters cannot be combined.
      assertEquals(1, chactl("query", "diagnosis", "-cluster", "-db", "orcl"));
      assertTrue(out.startsWith("CLSCH-2001:"), out);
   }

   @Test
   void htmlFile() throws Exception
   {
      Path file = dir.resolve("d.html");
      assertEquals(0, chactl("query", "diagnosis", "-htmlfile", file.toString()));
      String html = Files.readString(file);
      assertTrue(html.contains("<td>Host node1</td>") && html.contains("<td> PDB1</td>")
                 && html.contains("<tr id=\"Host CPU Utilization High\">") && html.endsWith("</table></body></html>\n"),
                 html);
      // The file written by the first call already exists, so a second export to it fails with
      // 2048 instead of overwriting it.
      assertEquals(1, chactl("query", "diagnosis", "-htmlfile", file.toString()));
      assertTrue(out.startsWith("CLSCH-2048:"), out);
      // The parent folder "no" does not exist, which gives 2049.
      assertEquals(1, chactl("query", "diagnosis", "-htmlfile", dir.resolve("no/d.html").toString()));
      assertTrue(out.startsWith("CLSCH-2049:"), out);
   }
}
