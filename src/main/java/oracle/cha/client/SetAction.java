/*
 * Implements the `set` command, whose only accepted noun is `maxretention`. It parses the `-time`
 * option as hours and checks it against minimum and maximum bounds read through `CHAParameters`.
 * It then stores the value through `RetentionInfo` and prints a warning when the retention now in
 * effect is below the requested one.
 */
package oracle.cha.client;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.util.CHAParameters;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * Class that provides the framework to handle "set" operation.
 */

public class SetAction extends Action {

    /** The message bundle. */
    private static final MessageBundle msgBndl = CHACTLDriver.s_msgBndl;

    private String noun;

    /**
     * Constructor.
     *
     * @param noun noun item
     */
    public SetAction(String noun) {
        this.noun = noun;
    }

    /**
     * Print usage.
     */
    void usage() {
        Output.msg("chactl set maxretention -time <retention_time>");
    }

    /**
     * Execute this action.
     *
     * @exception FrameworkException operation failure
     */
    public void execute() throws FrameworkException {
        // The noun is compared exactly and case-sensitively; any other noun is a syntax error.
        if (noun.equals("maxretention")) {
            retentionAction();
        } else {
            throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
        }
    }

    /**
     * Retention function
     * @exception FrameworkException operation failure
     */
    private void retentionAction() throws FrameworkException {
        checkSupportedOptions(Options.TIME);
        checkMandatoryOptions(Options.TIME);

        final String time = Options.TIME.getVal();
        int timeVal = 0;
        CHAParameters chaParam = null;

        try {
            // A non-integer value such as "abc" is reported with the option name and raw text, for
            // example "-time abc".
            timeVal = Integer.parseInt(time);
        } catch (NumberFormatException e) {
            throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.INVALID_SYNTAX_PART, true,
                    new Object[] {Options.TIME.getName() + " " + time }));
        }
        // The connection is closed once `CHAParameters` is built; the bounds are read from that
        // object afterwards.
        try (Connection conn = getMGMTDBConnection()) {
            chaParam = new CHAParameters(conn);
        } catch (SQLException e) {
            throw new FrameworkException(msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
        }
        final int minUserTime = chaParam.getMinUserRetentionTime();
        final int maxUserTime = chaParam.getMaxUserRetentionTime();
        // Both bounds are inclusive: with a minimum of 24 and a maximum of 100, 24 and 100 pass
        // while 23 and 101 are rejected.
        if (timeVal < minUserTime) {
            throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.TIME_LESS_THAN_DEFAULT, true,
                    new Object[] {minUserTime }));
        }

        if (timeVal > maxUserTime) {
            throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.TIME_MORE_THAN_MAX, true,
                    new Object[] {maxUserTime }));
        }
        // The constructor reads the retention info, and `setRetention` writes the new target and
        // reads it again, so `getCurrentRetention` below reflects the state after the change.
        RetentionInfo retentionInfo = new RetentionInfo();
        retentionInfo.setRetention(timeVal);
        System.out.println(MessageBundle.getMessage(CLSCHMsgID.SET_RETENTION_SUCCESSFUL, false,
                new Object[] {timeVal }));
        final long currentRetention = retentionInfo.getCurrentRetention();
        // For example, a request of 200 hours with a current retention of 150 prints the warning
        // with 150.
        if (timeVal > currentRetention) {
            System.out.println(MessageBundle.getMessage(CLSCHMsgID.WARNING_MAX_RETENTION, false,
                    new Object[] {currentRetention }));
        }
    }
}
