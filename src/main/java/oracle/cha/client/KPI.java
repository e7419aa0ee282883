/*
 * Defines the KPIs that calibration and diagnosis commands accept, each with an internal metric
 * name, a unit, a readable label, and flags for database-level support, cluster-level support and
 * integer values. getUsage turns these flags into help text grouped by level. parseKPI turns a
 * comma-separated specification into a list of constants, stores each entry's min and max on the
 * enum constant itself, then rejects any KPI not supported at the requested level. Because enum
 * constants are singletons, min and max are state shared by every user of a constant, and each
 * parse overwrites the values left by the previous one.
 */
package oracle.cha.client;

import java.util.LinkedList;
import java.util.List;

import oracle.cha.resources.CLSCHMsgID;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * KPIs supported in DB and CLUSTER levels
 */
public enum KPI {

   /**
    * Arguments are internal name, unit, label, inDB, inCluster, isInteger, so DBTIMEPERCALL is the
    * only database-only, integer-valued KPI and the rest serve both levels.
    */
   CPUPERCENT("cpuusagepercent", "Percent", "CPU utilization", true, true, false),
   IOREAD("asm_db_bytes_read_persec", "Mbyte/sec", "Disk read", true, true, false),
   DBTIMEPERCALL("db_time_per_call", "usec/call", "Database time per user call", true, false, true),
   IOWRITE("asm_db_bytes_write_persec", "Mbyte/sec", "Disk write", true, true, false),
   IOTHROUGHPUT("asm_db_throughput", "IO/sec", "Disk throughput", true,true, false);

   // KPI internal name
   private String name;
   private String unit;
   private boolean inDB;
   private boolean inCluster;
   private String humanReadName;
   /**
    * min and max are not set by the constructor and stay 0.0 until setMin/setMax run, normally
    * from parseKPI.
    */
   private double min;
   private double max;
   private boolean isInteger;
   
   /**
    * Get the usage.
    *
    * @return String The usage string.
    */
   static public String getUsage()
   {
     StringBuilder sb = new StringBuilder();
     sb.append("    KPI for db:\n");
     // Walks constants in declaration order; appending kpi uses the constant name, so a line reads
     // "        DBTIMEPERCALL - Database time per user call - usec/call", not the internal metric
     // name.
     for (KPI kpi: KPI.values()) {
       if (kpi.inDB)
         sb.append("        ").append(kpi).append(" - ").append(kpi.humanReadName)
           .append(" - ").append(kpi.unit).append("\n");
     }
    
     // A second pass over the same constants, so a KPI flagged for both levels is listed under
     // both headings.
     sb.append("    KPI for cluster:\n");
     for (KPI kpi: KPI.values()) {
       if (kpi.inCluster)
         sb.append("        ").append(kpi).append(" - ").append(kpi.humanReadName)
           .append(" - ").append(kpi.unit).append("\n");
     }
    
     return sb.toString();
   }




   KPI(String internalName, String unit, String humanReadName, boolean inDB, boolean inCluster, boolean isInteger)
   {
      this.name = internalName;
      this.inDB = inDB;
      this.inCluster = inCluster;
      this.unit = unit;
      this.humanReadName = humanReadName;
      this.isInteger = isInteger;
   }

  
   /**
    * Get KPI internal name
    */ 
   public String getName()
   {
      return name;
   }
   /**
    * Get minimum value of current KPI
    */
   public double getMin()
   {
      return min;
   }
   /**
    * Set minimum value of current KPI
    */
   public void setMin(double min)
   {
      this.min = min;
   }
   /**
    * Get max value of current KPI
    */
   public double getMax()
   {
      return max;
   }
   /**
    * Set maximum value of current KPI
    */
   public void setMax(double max)
   {
      this.max = max;
   }
   
   /**
    * Check if the KPI is supported in DB level
    */
   public boolean inDB()
   {
      return inDB;
   }
   
   /**
    * Check if the KPI is supported in cluster level
    */
   public boolean inCluster()
   {
      return inCluster;
   }

   public boolean isInteger()
   {
      return this.isInteger;
   }
   
   /**
    * Parse kpi string and return a KPI list
    * @param kpistr: KPI string
    * @param isCluster: Whether this KPI is used in cluster level
    * @return List<KPI>: KPI list parsed from kpi string
    * @throws FrameworkException
    */
   public static List<KPI> parseKPI(String kpistr, boolean isCluster) throws FrameworkException
   {
      // Each comma-separated entry must be exactly three space-separated tokens in any order, e.g.
      // "name=CPUPERCENT min=0 max=90,name=IOREAD min=1 max=50".
      List<KPI> rtn = new LinkedList<KPI>();
      String[] kpiArr = kpistr.split(",");
      for (String kpi: kpiArr)
      {
         // split keeps leading empty tokens, so a space after a comma breaks an entry: " name=X
         // min=1 max=2" yields four tokens and is rejected; an empty kpistr yields one empty token
         // and is rejected too.
         String[] arr = kpi.split(" "); // fields are separated by spaces
         if (arr.length != 3)
            throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true,
                                                                  new Object[]{kpi}));
         KPI newKpi = null;
         // Only name is mandatory; a repeated token is accepted and the last one wins, so
         // "name=CPUPERCENT min=1 min=2" leaves min 2 and max 0.
         double min = 0, max = 0;
         for (String cur: arr)
         {
            if (cur.startsWith("name="))
            {
               // Exactly one "=" is allowed: "name=" splits to one element and "name=A=B" to
               // three, both rejected.
               String[] nameArr = cur.split("=");
               if (nameArr.length != 2)
                  throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true,
                                                                        new Object[]{cur}));
               try 
               {
                  // valueOf matches the enum constant name exactly and case-sensitively, so
                  // "CPUPERCENT" works but the internal name "cpuusagepercent" does not.
                  newKpi = KPI.valueOf(nameArr[1]);
               }
               catch (IllegalArgumentException e)
               {
                  throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true,
                                                                        new Object[]{cur}));
               }
             
            }
            else if (cur.startsWith("min="))
            {
               String[] minArr = cur.split("=");
               if (minArr.length != 2)
                  throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true,
                                                                        new Object[]{cur}));
               try
               {
                  // parseDouble also accepts forms such as "1e3" or "NaN"; no ordering between min
                  // and max is checked here.
                  min = Double.parseDouble(minArr[1]);
               }
               catch (NumberFormatException e)
               {
                  throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true,
                                                                        new Object[]{cur}));
               }
            }
            else if (cur.startsWith("max="))
            {
               String[] maxArr = cur.split("=");
               if (maxArr.length != 2)
                  throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true,
                                                                        new Object[]{cur}));
               try 
               {
                  max = Double.parseDouble(maxArr[1]);
               }
               catch (NumberFormatException e)
               {
                  throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true,
                                                                        new Object[]{cur}));
               }
            }
            else
            {
               throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true,
                                                                     new Object[]{cur}));
            }
         }
         // Catches entries whose three tokens are all min/max, which never assign a constant.
         if (newKpi == null)
            throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true,
                                                                  new Object[]{kpi}));
         // Writes onto the shared constant; if one KPI appears twice in kpistr, both list entries
         // are the same object carrying the last entry's bounds.
         newKpi.setMin(min);
         newKpi.setMax(max);
         rtn.add(newKpi);
      }
      // see if kpis are supported for a type
      for (KPI kpi: rtn)
      {
         boolean okay = true;

         if (isCluster)
           okay = kpi.inCluster();
         else
           okay = kpi.inDB();

         if (!okay)
         {
             // The error names the enum constant, e.g. DBTIMEPERCALL given with isCluster true
             // raises WRONG_KPI_CLUSTER.
             if (isCluster)
                 throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.WRONG_KPI_CLUSTER, true,
                                                                       new Object[]{kpi.name()}));
             else 
               throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.WRONG_KPI_DB, true,
                                                                     new Object[]{kpi.name()}));
         }
      }
      return rtn;
   }
   
   /**
    * Looks a KPI up by its internal metric name, exact and case-sensitive, e.g.
    * "asm_db_throughput" gives IOTHROUGHPUT; returns null when nothing matches.
    */
   public static KPI getFromName(String name)
   {
      for (KPI kpi: KPI.values())
         if (kpi.getName().equals(name))
            return kpi;
      return null;
   }
}
