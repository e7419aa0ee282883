/*
 * Exercises chactl's model commands against a repository that holds one user model, m1, next to
 * the two default models. Tests cover listing, renaming, removal, export and the config output
 * that shows which model a target uses. SaveConfig is constructed directly to bind models to
 * targets. Its first argument decides whether the target counts as monitored. Each rename or
 * removal check depends on whether the model is a default, a clone or currently in use.
 */
package oracle.cha.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.cha.config.CHAConstants;

class ModelTest extends CliTest
{
   @BeforeEach
   void addModel() throws Exception
   {
      // m1 gets a CLUSTERWARE type and a single CAL_OS attribute. A model_id is generated, which
      // the second statement looks up by label.
      sql("INSERT INTO cha_model_config_tbl (label, comp_type) VALUES ('m1', 'CLUSTERWARE')",
          "INSERT INTO cha_model_attr SELECT model_id, 'CAL_OS', 'Linux' FROM cha_model_config_tbl WHERE label = 'm1'");
   }

   @Test
   void queryModel()
   {
      assertEquals(0, chactl("query", "model"));
      // User models are listed after the two defaults, comma separated.
      assertEquals("Monitoring models: DEFAULT_CLUSTER, DEFAULT_DB, m1\n", out);
      assertEquals(0, chactl("query", "model", "-name", "m1"));
      assertTrue(out.contains("Target Type: CLUSTERWARE\n") && !out.contains("Calibration OS"), out);
      // m1 carries only CAL_OS, and its output is expected to report an incompatible version.
      assertTrue(out.contains("incompatible version"), out);
      assertEquals(0, chactl("query", "model", "-name", "m1", "-verbose"));
      // The verbose form adds the attributes and an empty target list, since m1 is not yet bound
      // to anything.
      assertTrue(out.contains("Calibration OS: Linux\n") && out.contains("Used in Target: \n"), out);
      assertEquals(1, chactl("query", "model", "-name", "m9"));
      assertTrue(out.startsWith("CLSCH-2005:"), out);
   }

   @Test
   void config() throws Exception
   {
      // Before any SaveConfig, config exits 1 with a plain message rather than a CLSCH error.
      assertEquals(1, chactl("config"));
      assertEquals("No database is configured for monitoring.\n", out);
      // A null model name leaves the database on DEFAULT_DB, as the later config database output
      // shows.
      new SaveConfig(true, null, false, CHAConstants.COMPSTR_DB, "orcl");
      new SaveConfig(true, "m1", false, CHAConstants.COMPSTR_CW, "cluster1");
      assertEquals(0, chactl("config"));
      assertEquals("Monitored databases: orcl\n", out);
      assertEquals(0, chactl("config", "cluster"));
      assertEquals("Monitoring is enabled.\nModel: m1\n", out);
      assertEquals(0, chactl("config", "database", "-db", "orcl"));
      assertEquals("Monitoring is enabled.\nModel: DEFAULT_DB\n", out);
      // A database with no saved configuration gives 2018.
      assertEquals(1, chactl("config", "database", "-db", "sales"));
      assertTrue(out.startsWith("CLSCH-2018:"), out);
      assertEquals(0, chactl("query", "model", "-name", "m1", "-verbose"));
      assertTrue(out.contains("Used in Target: cluster1\n"), out);
   }

   @Test
   void renameModel() throws Exception
   {
      assertEquals(0, chactl("rename", "model", "-from", "m1", "-to", "m2"));
      chactl("query", "model");
      assertEquals("Monitoring models: DEFAULT_CLUSTER, DEFAULT_DB, m2\n", out);
      // Default models cannot be renamed.
      assertEquals(1, chactl("rename", "model", "-from", "DEFAULT_DB", "-to", "m3"));
      assertTrue(out.startsWith("CLSCH-2009:"), out);
      // A default model's name cannot be taken either, which gives 2007.
      assertEquals(1, chactl("rename", "model", "-from", "m2", "-to", "DEFAULT_DB"));
      assertTrue(out.startsWith("CLSCH-2007:"), out);
      // m4 is inserted with is_clone TRUE and makes the rename target name clash with 2010 rather
      // than 2007.
      sql("INSERT INTO cha_model_config_tbl (label, comp_type, is_clone) VALUES ('m4', 'CLUSTERWARE', TRUE)");
      assertEquals(1, chactl("rename", "model", "-from", "m2", "-to", "m4"));
      assertTrue(out.startsWith("CLSCH-2010:"), out);
      // Once m2 is bound to cluster1, renaming it fails with 2008.
      new SaveConfig(true, "m2", false, CHAConstants.COMPSTR_CW, "cluster1");
      assertEquals(1, chactl("rename", "model", "-from", "m2", "-to", "m5"));
      assertTrue(out.startsWith("CLSCH-2008:"), out);
   }

   @Test
   void removeModel() throws Exception
   {
      assertEquals(1, chactl("remove", "model", "-name", "DEFAULT_CLUSTER"));
      assertTrue(out.startsWith("CLSCH-2009:"), out);
      new SaveConfig(true, "m1", false, CHAConstants.COMPSTR_CW, "cluster1");
      assertEquals(1, chactl("remove", "model", "-name", "m1"));
      assertTrue(out.startsWith("CLSCH-2008:"), out);
      // With false as its first argument, the saved configuration no longer holds m1 in use, so
      // the next removal succeeds.
      new SaveConfig(false, null, false, CHAConstants.COMPSTR_CW, "cluster1");
      assertEquals(0, chactl("remove", "model", "-name", "m1"));
      // A repeated removal finds no m1 and gives 2005.
      assertEquals(1, chactl("remove", "model", "-name", "m1"));
      assertTrue(out.startsWith("CLSCH-2005:"), out);
   }

   @Test
   void exportModel() throws Exception
   {
      Path file = dir.resolve("m.exp");
      assertEquals(0, chactl("export", "model", "-name", "DEFAULT_DB", "-file", file.toString()));
      // ISO-8859-1 maps every byte to one char, so non-text export data can be searched without
      // decoding errors.
      String data = new String(Files.readAllBytes(file), "ISO-8859-1");
      // The export is over 100 bytes long yet must not show a signal name in the clear.
      assertTrue(data.length() > 100 && !data.contains("cpuusagepercent"), data);
      assertEquals(1, chactl("export", "model", "-name", "DEFAULT_DB", "-file", file.toString()));
      assertTrue(out.startsWith("CLSCH-2048:"), out);
      // x does not exist beforehand, so the following 2005 can only come from the unknown model
      // name.
      assertFalse(Files.exists(dir.resolve("x")));
      assertEquals(1, chactl("export", "model", "-name", "m9", "-file", dir.resolve("x").toString()));
      assertTrue(out.startsWith("CLSCH-2005:"), out);
   }
}
