/*
 * Checks the repository figures chactl reports and the limits on changing retention and size. Each
 * test starts from a new in-memory repository, so it begins from the defaults asserted in the
 * first test: 72 hours, 113 entities and 2.00 GB. A resize can only be evaluated with -eval.
 * Shrinking below the stored data needs -force and a yes on standard input.
 */
package oracle.cha.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class RepositoryTest extends CliTest
{
   @Test
   void queryRepositoryPrintsTheSixFigures()
   {
      assertEquals(0, chactl("query", "repository"));
      assertTrue(out.contains("specified max retention time(hrs): 72\n"), out);
      assertTrue(out.contains("available number of entities     : 113\n"), out);
      assertTrue(out.contains("total repository size(gb)        : 2.00\n"), out);
   }

   @Test
   void setMaxRetentionWithinTheLimits()
   {
      // Retention must lie between 72 and 1440 hours: 71 gives 2056 and 1441 gives 2057.
      assertEquals(0, chactl("set", "maxretention", "-time", "100"));
      chactl("query", "repository");
      assertTrue(out.contains("specified max retention time(hrs): 100\n"), out);
      assertEquals(1, chactl("set", "maxretention", "-time", "71"));
      assertTrue(out.startsWith("CLSCH-2056:"), out);
      assertEquals(1, chactl("set", "maxretention", "-time", "1441"));
      assertTrue(out.startsWith("CLSCH-2057:"), out);
      // A value that is not a number gives 2002 rather than a syntax error.
      assertEquals(1, chactl("set", "maxretention", "-time", "1x"));
      assertTrue(out.startsWith("CLSCH-2002:"), out);
   }

   @Test
   void resizeRepository()
   {
      // With -eval, the command reports whether the resulting size is available and exits 0 in
      // both cases. 50 entities come to 0.88 GB.
      assertEquals(0, chactl("resize", "repository", "-entities", "50", "-eval"));
      assertTrue(out.contains("0.88 GB, is available"), out);
      assertEquals(0, chactl("resize", "repository", "-entities", "700", "-eval"));
      assertTrue(out.contains("is not available"), out);
      assertEquals(0, chactl("resize", "repository", "-entities", "50"));
      chactl("query", "repository");
      assertTrue(out.contains("total repository size(gb)        : 0.88\n"), out);
      // The same 700 that -eval called not available fails with 2063 when applied.
      assertEquals(1, chactl("resize", "repository", "-entities", "700"));
      assertTrue(out.startsWith("CLSCH-2063:"), out);
      assertEquals(1, chactl("resize", "repository", "-entities", "1"));
      assertTrue(out.startsWith("CLSCH-2059:"), out);
      // -force and -eval cannot be combined.
      assertEquals(1, chactl("resize", "repository", "-entities", "5", "-force", "-eval"));
      assertTrue(out.startsWith("CLSCH-2001:"), out);
   }

   @Test
   void resizeBelowTheDataNeedsForce() throws Exception
   {
      // Builds one INSERT of 100 identical rows. The comma goes before every row but the first.
      StringBuilder rows = new StringBuilder("INSERT INTO cha_sample VALUES ");
      for (int i = 0; i < 100; i++)
         rows.append(i == 0 ? "" : ",").append("(CURRENT_TIMESTAMP, 'cluster1', 'node1', NULL, NULL, 'cpu', 1)");
      // Setting BYTES_PER_TARGET_HOUR to 1 is what makes 2 entities too small for the stored rows.
      sql(rows.toString(), "UPDATE mgmtdb_state SET val = 1 WHERE name = 'BYTES_PER_TARGET_HOUR'");
      assertEquals(1, chactl("resize", "repository", "-entities", "2"));
      assertTrue(out.startsWith("CLSCH-2062:"), out);
      InputStream stdin = System.in;
      // The answer maybe comes before yes, and the forced resize still exits 0. Standard input is
      // restored in finally.
      System.setIn(new ByteArrayInputStream("maybe\nyes\n".getBytes()));
      try
      {
         assertEquals(0, chactl("resize", "repository", "-entities", "2", "-force"));
      }
      finally
      {
         System.setIn(stdin);
      }
      assertTrue(out.contains("resized for 2 entities"), out);
      chactl("query", "repository");
      assertTrue(out.contains("allocated number of entities     : 0\n"), out);
   }

   @Test
   void unsetRepositoryIsAnInternalError()
   {
      // Without a repository URL, each of the three commands gives the internal error 2003.
      System.clearProperty("oracle.cha.mgmtdb.url");
      for (String[] cmd : new String[][] {{"query", "repository"}, {"set", "maxretention", "-time", "100"},
                                          {"resize", "repository", "-entities", "50"}})
      {
         assertEquals(1, chactl(cmd));
         assertTrue(out.startsWith("CLSCH-2003:"), out);
      }
   }
}
