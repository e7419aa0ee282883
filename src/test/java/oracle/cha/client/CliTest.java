package oracle.cha.client;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs chactl commands as the driver does, on a copy of the example cluster and a fresh
 * repository in memory.
 */
abstract class CliTest
{
   @TempDir
   Path dir;
   String out;

   @BeforeEach
   void setUpCluster() throws Exception
   {
      Files.copy(Path.of("stubs/cluster.properties"), dir.resolve("cluster.properties"));
      System.setProperty("oracle.cha.cluster.config", dir.resolve("cluster.properties").toString());
      System.setProperty("oracle.cha.mgmtdb.url", "jdbc:mgmtdb:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
   }

   /** Runs SQL statements on the repository. */
   void sql(String... statements) throws Exception
   {
      try (Connection conn = Action.getMGMTDBConnection(); Statement st = conn.createStatement())
      {
         for (String stmt : statements)
            st.execute(stmt);
      }
   }

   /**
    * Adds a sample of every signal every five seconds from 2026-01-01 00:00:00 for a host
    * (instance null) or an instance: 10 + i % 10, but 95 for i from abnormalFrom on.
    */
   void samples(String container, String host, String instance, int count, int abnormalFrom) throws Exception
   {
      for (String signal : new String[] {"cpuusagepercent", "asm_db_bytes_read_persec", "asm_db_bytes_write_persec",
                                         "asm_db_throughput", "db_time_per_call"})
      {
         if (instance == null && signal.equals("db_time_per_call"))
            continue;
         sql("INSERT INTO cha_sample SELECT DATEADD(SECOND, 5 * X, TIMESTAMP '2026-01-01 00:00:00'), '" + container
             + "', '" + host + "', " + (instance == null ? "NULL" : "'" + instance + "'") + ", NULL, '" + signal
             + "', CASE WHEN X >= " + abnormalFrom + " THEN 95 ELSE 10 + MOD(X, 10) END FROM SYSTEM_RANGE(0, "
             + (count - 1) + ")");
      }
   }

   /** Runs chactl, keeps what it printed in out, and returns its exit code. */
   int chactl(String... args)
   {
      PrintStream stdout = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buf, true));
      try
      {
         return CHACTLDriver.run(args);
      }
      finally
      {
         System.setOut(stdout);
         out = buf.toString();
      }
   }
}
