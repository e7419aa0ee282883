/*
 * Prints a six-line summary of repository sizing taken from RetentionInfo, then a low-retention
 * warning when the retention actually available is below the specified maximum. All work happens
 * in the constructor, which passes no supported options to checkSupportedOptions.
 */
package oracle.cha.client;

import oracle.cha.resources.CLSCHMsgID;
import oracle.ops.mgmt.nls.MessageBundle;

public class QueryRepository extends QueryAction
{
    private static final MessageBundle msgBndl         = CHACTLDriver.s_msgBndl;
    /**
     * Bytes per gibibyte, held as a double so that dividing a long byte count yields a fraction
     * for the two-decimal size lines.
     */
    private final double               gbFactor        = 1024 * 1024 * 1024.0;

    private static final String        specifiedRetentionTime  = "specified max retention time(hrs): ";
    private static final String        availableRetentionTime = "available retention time(hrs)    : ";
    private static final String        availableEntities      = "available number of entities     : ";
    private static final String        allocatedEntities      = "allocated number of entities     : ";
    private static final String        totalRepoSize          = "total repository size(gb)        : ";
    private static final String        allocatedRepoSize      = "allocated repository size(gb)    : ";

    public QueryRepository()
            throws FrameworkException
    {
        checkSupportedOptions( );

        RetentionInfo retInfo = new RetentionInfo();

        // note some value carries the unit of hours.
        long target_retention = retInfo.getTargetRetention();
        long current_retention = retInfo.getCurrentRetention();
        long actual_targets = retInfo.getActualTargets();
        long tablespace_size = retInfo.getTablespaceSize();
        long tablespace_usage = retInfo.getTablespaceUsage();
        long space_per_target_per_hour = retInfo.getSpacePerTargetPerHour();
        // Entities the whole tablespace could hold at the specified retention, with integer
        // division truncating: for example, 2147483648 bytes / (72 h * 1000000 bytes per
        // entity-hour) = 29.
        long available_targets = tablespace_size / ( target_retention * space_per_target_per_hour );
        String tableSpaceStr = String.format( "%.2f", tablespace_size / gbFactor );
        String usedTableSpaceStr = String.format( "%.2f", tablespace_usage / gbFactor );

        System.out.println( specifiedRetentionTime + target_retention );
        System.out.println( availableRetentionTime + current_retention );
        System.out.println( availableEntities + available_targets );
        System.out.println( allocatedEntities + actual_targets );
        System.out.println( totalRepoSize + tableSpaceStr );
        System.out.println( allocatedRepoSize + usedTableSpaceStr );

        // Retention values are in hours: 48 available against 72 specified triggers the warning,
        // while equal values do not.
        if( current_retention < target_retention )
        {
            System.out.println( msgBndl.getMessage( CLSCHMsgID.LOW_RETENTION, false) );
        }
    }
}
