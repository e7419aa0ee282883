/*
 * Static helpers for the cluster health code: cached lookups of the cluster name and local node,
 * logging setup driven by a system property, clamped reading of numeric environment variables, a
 * database global lock taken through a PL/SQL call, and quiet closing of resources. The cluster
 * name, host and default-monitor flag are looked up once and kept in static fields. Lookup
 * failures are logged and rethrown as RuntimeException. initLogging reads getLogLevel, so the
 * property must be set before it is called.
 */
package oracle.cha.util;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.has.ClusterUtil;
import oracle.ops.mgmt.has.ClusterUtilException;

public class CHAUtil {
    /**
     * Named after this package, so by java.util.logging naming it is a child of the oracle.cha
     * logger and its records reach the handler that initLogging adds.
     */
    private static final Logger s_logger = Logger.getLogger(CHAUtil.class.getPackage().getName());
    private static final String PROPERTY_LOG_LEVEL = "oracle.cha.logging.level";

    private static String s_clusterName = null;
    private static String s_localHost = null;
    private static Boolean defaultMonitor;
    /** Held so that the level and handler set on it are not lost with the logger. */
    private static final Logger s_chaLogger = Logger.getLogger("oracle.cha");

    private static final String GLOBAL_LOCK_PROCEDURE = "begin pcmradmin.global_lock(l_lockname => ?); end;";
    /**
     * Error code raised by the lock procedure when the lock is already held; getGlobalLock turns
     * it into false instead of an exception.
     */
    private static final int ERROR_ALREADY_LOCKED = 20010;

    public static synchronized String getClusterName() {
        // A failed lookup leaves the field null, so the next call tries again.
        if (s_clusterName == null) {
            try {
                ClusterUtil cu = new ClusterUtil();
                s_clusterName = cu.getClusterName();
            } catch (ClusterUtilException e) {
                s_logger.log(Level.SEVERE, "Unable to get clustername", e);
                throw new RuntimeException(e);
            }
        }
        return s_clusterName;
    }

    public static String getLocalHost() {
        if (s_localHost == null) {
            try {
                s_localHost = Cluster.getLocalNode();
            } catch (ClusterException e) {
                s_logger.log(Level.SEVERE, "Unable to get hostname: ", e);
                throw new RuntimeException(e);
            }
        }
        return s_localHost;
    }

    public static Level getLogLevel() {
        String levelStr = null;
        try {
            levelStr = System.getProperty(PROPERTY_LOG_LEVEL);
        } catch (Exception e) {
            s_logger.log(Level.WARNING, "unable to get log level property", e);
        }
        Level level = null;
        // Returns null when the property is unset or cannot be parsed; Level.parse accepts names
        // such as "FINE" and numbers such as "500".
        if (levelStr != null) {
            try {
                level = Level.parse(levelStr);
            } catch (Exception e) {
                s_logger.log(Level.WARNING, "unable to parse log level property: " + levelStr, e);
            }
        }
        return level;
    }

    /**
     * Sends the output of the oracle.cha loggers to the file <program>.log in the temporary
     * directory instead of the console, at the level of getLogLevel(), INFO when it gives null.
     */
    public static void initLogging(String program) {
        try {
            // %t expands to the system temporary directory, and append mode keeps earlier runs'
            // output; calling this twice adds a second handler, so each record is written twice.
            FileHandler handler = new FileHandler("%t/" + program + ".log", true);
            handler.setFormatter(new SimpleFormatter());
            s_chaLogger.addHandler(handler);
        } catch (IOException e) {
            s_logger.log(Level.WARNING, "unable to open the log file", e);
        }
        // Runs even when the file could not be opened, so console output is still turned off.
        s_chaLogger.setUseParentHandlers(false);
        Level level = getLogLevel();
        s_chaLogger.setLevel(level == null ? Level.INFO : level);
    }

    public static String listToString(List<String> lt) {
        if (lt == null) {
            return "";
        }
        // sb stays null until the first element so the separator only goes between elements, e.g.
        // ["a","b"] gives "a, b"; an empty list gives "".
        StringBuilder sb = null;
        for (String elem : lt) {
            if (sb == null) {
                sb = new StringBuilder();
            } else {
                sb.append(", ");
            }
            sb.append(elem);
        }
        if (sb == null) {
            return "";
        }
        return sb.toString();
    }

    public static synchronized boolean monitorByDefault() {
        if (defaultMonitor == null) {
            String defMonStr = System.getenv("ORA_OCHAD_DEFAULT_MONITOR");
            // Only "true", in any case, turns monitoring on; the answer is kept for the rest of
            // the process.
            if (defMonStr != null && defMonStr.equalsIgnoreCase("true")) {
                defaultMonitor = Boolean.TRUE;
            } else {
                defaultMonitor = Boolean.FALSE;
            }
        }
        return defaultMonitor;
    }

    public static int getNumericEnv(String env, Integer minVal, Integer maxVal, int defaultVal) {
        int val = defaultVal;
        String envStr = System.getenv(env);
        // An unset or non-numeric value falls back to defaultVal, and the clamping below applies
        // to the default too; e.g. "abc" with default 30 and maxVal 10 gives 10, while a null
        // bound skips its check.
        if (envStr != null) {
            try {
                val = Integer.parseInt(envStr);
            } catch (NumberFormatException ne) {
                val = defaultVal;
            }
        }
        if (minVal != null && val < minVal) {
            val = minVal;
        }
        if (maxVal != null && val > maxVal) {
            val = maxVal;
        }
        return val;
    }

    public static String getOS() {
        // Keeps only the first word of os.name, so "Windows 10" on "amd64" gives "Windows amd64".
        String osName = System.getProperty("os.name").split(" ", 2)[0];        
        String osArch = System.getProperty("os.arch");

        return osName + " " + osArch;
    }

    public static boolean getGlobalLock(Connection conn, String lockName) throws SQLException {
        try {
            // The statement is closed before the catch below runs; any SQL error other than the
            // already-locked code is rethrown.
            try (CallableStatement cs = conn.prepareCall(GLOBAL_LOCK_PROCEDURE)) {
                cs.setString(1, lockName);
                cs.execute();
                return true;
            }
        } catch (SQLException e) {
            if (e.getErrorCode() == ERROR_ALREADY_LOCKED) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Close failures are logged at WARNING instead of thrown, so this can be used in finally
     * blocks without hiding the original exception.
     */
    public static void closeAutoCloseable(AutoCloseable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (Exception e) {
                s_logger.log(Level.WARNING, e.toString(), e);
            }
        }
    }
}
