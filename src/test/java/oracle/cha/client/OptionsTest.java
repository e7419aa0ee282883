/*
 * Checks that malformed command lines give CLSCH-2001 and that -help prints the usage for a verb.
 */
package oracle.cha.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OptionsTest extends CliTest
{
   /**
    * A syntax error must give exit code 1 and start with 2001.
    */
   private void assertSyntaxError(String... args)
   {
      assertEquals(1, chactl(args));
      assertTrue(out.startsWith("CLSCH-2001:"), out);
   }

   @Test
   void rejectsBadCommandLines()
   {
      assertSyntaxError();
      assertSyntaxError("frobnicate");
      assertSyntaxError("status", "-bogus");
      assertSyntaxError("query", "model", "-name");
      // The maxretention setting takes no -db.
      assertSyntaxError("set", "maxretention", "-time", "100", "-db", "orcl");
      assertSyntaxError("rename", "model", "-from", "a");
   }

   @Test
   void helpPrintsUsage()
   {
      // Help for a verb prints its usage and exits 0.
      assertEquals(0, chactl("remove", "-help"));
      assertEquals("chactl remove model -name <model_name>\n", out);
   }
}
