package oracle.cha.client;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.resources.CLSCHMsgID;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * Class that fetches data from retention_info_t structure.
 */
public class RetentionInfo {
    private static final Logger s_logger = Logger.getLogger(RetentionInfo.class.getName());

    /** The message bundle. */
    private static final MessageBundle msgBndl = CHACTLDriver.s_msgBndl;

    /**
     * Tablespace whose free space assertBaseModelSpace checks against MODEL_TS_HEADROOM_BYTES.
     */
    private static final String MODEL_TABLESPACE = "SYSMGMTDATACHAFIX";

    /** Minimum free space (700 MB) required in the model tablespace. */
    private static final long MODEL_TS_HEADROOM_BYTES = 700L * 1024 * 1024;

    private long target_retention;

    private long current_retention;

    private long tablespace_size;

    private long tablespace_usage;

    private long tablespace_freespace;

    private long space_per_target_per_hour;

    private long actual_targets;

    private long free_diskgroup_size;

    /**
     * RetentionInfo constructor, populates all the data fields from the database
     */
    public RetentionInfo() throws FrameworkException {
        // Each instance queries the database once here, so its values are a snapshot that changes
        // only through setRetention.
        getRetentionInfo();
    }

    /**
     * @return Target retention.
     */
    public long getTargetRetention() {
        return target_retention;
    }

    /**
     * @return Current retention.
     */
    public long getCurrentRetention() {
        return current_retention;
    }

    /**
     * @return Current size of the CHA tablespace.
     */
    public long getTablespaceSize() {
        return tablespace_size;
    }

    /**
     * @return Current used space within the CHA tablespace.
     */
    public long getTablespaceUsage() {
        return tablespace_usage;
    }

    /**
     * @return Current free space within the CHA tablespace.
     */
    public long getTablespaceFreespace() {
        return tablespace_freespace;
    }

    /**
     * @return Space required per target per hour of retention.
     */
    public long getSpacePerTargetPerHour() {
        return space_per_target_per_hour;
    }

    /**
     * @return Total number of targets.
     */
    public long getActualTargets() {
        return actual_targets;
    }

    /**
     * @return Size of free space in the diskgroup.
     */
    public long getFreeDiskgroupSize() {
        return free_diskgroup_size;
    }

    /**
     * Populate the data fields
     */
    @SuppressWarnings("OverlyBroadCatchBlock")
    private void getRetentionInfo() throws FrameworkException {
        try (Connection conn = Action.getMGMTDBConnection()) {
            final CallableStatement cmt = conn.prepareCall("{? = call CHA_LCMGMT.GET_RETENTION_INFO()}");
            cmt.registerOutParameter(1, java.sql.Types.STRUCT, "CHA_LCMGMT.RETENTION_INFO_T");
            cmt.executeQuery();

            // A null result is reported as an internal error instead of leaving every field at
            // zero.
            final Struct retentionStruct = (Struct)cmt.getObject(1);
            if (retentionStruct == null) {
                throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
            }
            // Attributes are read by position, so indexes 0 to 7 must follow the attribute order
            // of RETENTION_INFO_T.
            final Object[] attrs = retentionStruct.getAttributes();
            // Concatenating with "" turns whatever numeric type the driver returns into text. A
            // null attribute becomes "null", and a fractional value such as "2.5" does not parse;
            // both end in the internal error below.
            target_retention = Long.parseLong("" + attrs[0]);
            current_retention = Long.parseLong("" + attrs[1]);
            tablespace_size = Long.parseLong("" + attrs[2]);
            tablespace_usage = Long.parseLong("" + attrs[3]);
            tablespace_freespace = Long.parseLong("" + attrs[4]);
            space_per_target_per_hour = Long.parseLong("" + attrs[5]);
            actual_targets = Long.parseLong("" + attrs[6]);
            free_diskgroup_size = Long.parseLong("" + attrs[7]);
            s_logger.log(Level.INFO, "target_retention : " + attrs[0] + " current_retention : " + attrs[1]
                    + " tablespace_size : " + attrs[2] + " tablespace_usage : " + attrs[3]
                    + " tablespace_freespace : " + attrs[4] + " space_per_target_per_hour : " + attrs[5]
                    + " actual_targets : " + attrs[6] + " free_diskgroup_size : " + attrs[7]);
        } catch (NumberFormatException | SQLException e) {               /* CatchBlock should not be broad */
            // Parse and SQL failures are logged with their cause, but the user sees only the
            // generic internal error.
            s_logger.log(Level.SEVERE, e.toString(), e);
            throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
        }
    }

    /**
     * Update the target retention and populate the data fields again
     */
    @SuppressWarnings("OverlyBroadCatchBlock")
    public void setRetention(int time) throws FrameworkException {
        // The value is in hours, as the named parameter retention_time_in_hours states.
        try (Connection conn = Action.getMGMTDBConnection()) {
            final CallableStatement cmt = conn.prepareCall(
                    "{? = call CHA_LCMGMT.SET_TARGET_RETENTION(retention_time_in_hours => ?)}");
            cmt.registerOutParameter(1, java.sql.Types.INTEGER);
            cmt.setInt(2, time);
            cmt.executeQuery();
        } catch (SQLException e) {
            s_logger.log(Level.SEVERE, e.toString(), e);
            throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
        }
        // Reloads every field on a new connection once the first is closed, so the getters show
        // the stored values. If this reload fails, the exception is thrown after the update call
        // has already run.
        getRetentionInfo();
    }

    /**
     * Assert that the model tablespace has enough free space.
     */
    @SuppressWarnings("OverlyBroadCatchBlock")
    public static void assertBaseModelSpace() throws FrameworkException {
        try (Connection conn = Action.getMGMTDBConnection();
                CallableStatement cs =
                        conn.prepareCall("{? = call CHA_LCMGMT.GET_TABLESPACE_FREESPACE(tablespaceName => ?)}")) {
            cs.registerOutParameter(1, java.sql.Types.BIGINT);
            cs.setString(2, MODEL_TABLESPACE);
            cs.executeQuery();

            // A SQL NULL result reads as 0 and so fails the headroom check.
            final long freeSpace = cs.getLong(1);
            // Free space must be at least 700 * 1024 * 1024 = 734,003,200 bytes. Exactly that
            // passes, and one byte less throws MAX_MODEL.
            if (freeSpace < MODEL_TS_HEADROOM_BYTES) {
                throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.MAX_MODEL, true));

            }
        } catch (SQLException e) {                  /* catch blocks should not be broad */
            s_logger.log(Level.SEVERE, e.toString(), e);
            // Only SQL errors arrive here; the MAX_MODEL exception above reaches the caller
            // unchanged.
            throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
        }
    }
}
