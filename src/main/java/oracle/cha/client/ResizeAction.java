/*
 * Resizes the monitoring repository for a requested number of entities, meaning the hosts and
 * database instances to be monitored. execute validates the options, parses -entities and checks
 * it against the minimum and maximum from CHAParameters, then picks one of three paths. A plain
 * resize calls the CHA_RESIZE.DO_RESIZE procedure, -eval only compares required space with
 * available space, and -force asks for confirmation, deletes all monitoring data, then runs the
 * plain resize. Database errors from the resize are mapped by error code to specific messages.
 */
package oracle.cha.client;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cha.util.CHAParameters;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.DatabaseException;
import oracle.cluster.database.GIMRComponent;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 *
 * entity sizing is the total number of database and host resources need to be
 * monitored in the cluster
 *
 */
public class ResizeAction extends Action
{
    private final static Logger   s_logger               = Logger.getLogger( ResizeAction.class.getName() );
    private static final MessageBundle msgBndl                  = CHACTLDriver.s_msgBndl;
    /**
     * Database error codes compared with SQLException.getErrorCode() in resize to choose a
     * message.
     */
    private static final int      ERROR_MAX_FILE_SIZE         = 740;
    private static final int      ERROR_SHRINK_CONTAINS_DATA  = 3297;
    /**
     * Bytes per gibibyte, used to print space figures with two decimals.
     */
    private final static double   gbFactor = 1024 * 1024 * 1024.0;
    private String                noun;

    public ResizeAction( String noun )
    {
        this.noun = noun;
    }

    void usage()
    {
        Output.msg( "chactl resize repository -entities <total # of hosts and database instances> "
                + "[-force | -eval]" );
    }

    public void execute()
            throws FrameworkException
    {
        if( !noun.equals( "repository" ) )
            throw new FrameworkException( msgBndl.getMessage( CLSCHMsgID.INVALID_SYNTAX, true ) );

        checkSupportedOptions( Options.ENTITIES, Options.EVAL, Options.FORCE );
        checkMandatoryOptions( Options.ENTITIES );

        String numEntities = Options.ENTITIES.getVal();
        boolean eval = Options.EVAL.isOptSet();
        boolean force = Options.FORCE.isOptSet();

        // both force and eval are set, error
        if( force && eval )
        {
            // -force and -eval exclude each other, but neither is required.
            throw new FrameworkException( msgBndl.getMessage( CLSCHMsgID.INVALID_SYNTAX, true ) );
        }

        int entities = 0;
        try
        {
            // Non-numeric or out-of-int-range input such as 'ten' or '3000000000' becomes a syntax
            // error naming the option and the given value.
            entities = Integer.parseInt( numEntities );
        }
        catch( NumberFormatException e )
        {
            throw new FrameworkException( MessageBundle.getMessage( CLSCHMsgID.INVALID_SYNTAX_PART, true,
                    Options.ENTITIES.getName() + " " + numEntities ) );
        }

        // check against minimal value & maximum value
        check( entities );

        // do resize
        // evaluate
        // force
        if( !force && !eval )
        {
            // With neither flag set the plain resize runs; the next branch can test -force alone
            // because both flags together were already rejected.
            resize( entities );
        }
        else if( force )
        {
            resizeForce( entities );
        }
        else
        {
            eval( entities );
        }
    }

    private void check( int entities )
            throws FrameworkException
    {
        CHAParameters chaParam = null;
        // The connection is closed when this try block ends, before the limits are read from
        // chaParam.
        try( Connection conn = getMGMTDBConnection() )
        {
            chaParam = new CHAParameters( conn );
        }
        catch( SQLException e1 )
        {
            throw new FrameworkException( msgBndl.getMessage( CLSCHMsgID.CHACTL_INTERNAL_ERROR, true ) );
        }
        // get default minimum setting
        int defaultMinEntity = chaParam.getMinEntity();
        int defaultMaxEntity = chaParam.getMaxEntity();

        // Both bounds are inclusive, so a value equal to the minimum or the maximum passes.
        if( entities < defaultMinEntity )
        {
            throw new FrameworkException( MessageBundle.getMessage( CLSCHMsgID.ENTITY_LESS_THAN_MIN, true,
                    defaultMinEntity ) );
        }

        if( entities > defaultMaxEntity )
        {
            throw new FrameworkException( MessageBundle.getMessage( CLSCHMsgID.ENTITY_MORE_THAN_MAX, true,
                    defaultMaxEntity ) );
        }
    }

    private void resize( int entities )
            throws FrameworkException
    {
        CHAMgmtdbUtil mdbutl = null;

        try
        {
            mdbutl = new CHAMgmtdbUtil();
        }
        catch( SoftwareModuleException | NotExistsException e )
        {
            s_logger.log( Level.SEVERE, e.toString(), e );
            throw new FrameworkException( m_msgBndl.getMessage( CLSCHMsgID.CHACTL_INTERNAL_ERROR, true ) );
        }
        // Unlike the other methods, this one connects with the PCMRADMIN URL, user and password
        // from CHAMgmtdbUtil rather than through getMGMTDBConnection.
        try( Connection conn = DriverManager.getConnection( mdbutl.getMgmtdbURL( GIMRComponent.PCMRADMIN ),
                mdbutl.getUser( GIMRComponent.PCMRADMIN ), mdbutl.getPassword( GIMRComponent.PCMRADMIN ) ); )
        {

            CallableStatement cmt = conn.prepareCall( "{? = call CHA_RESIZE.DO_RESIZE(target => ?)}" );

            // Parameter 2 carries the entity count. The procedure's return value, the total space
            // after resizing, comes back in parameter 1 and is only logged.
            cmt.registerOutParameter( 1, Types.BIGINT );
            cmt.setInt( 2, entities );
            cmt.executeQuery();
            s_logger.log( Level.INFO, "total space after resize:" + cmt.getLong( 1 ) );
            System.out.println( MessageBundle.getMessage( CLSCHMsgID.RESIZE_REPOSITORY_SUCCESSFUL, false,
                    entities ) );

        }
        catch( DatabaseException | NotExistsException e )
        {
            s_logger.log( Level.SEVERE, e.toString(), e );
            throw new FrameworkException( msgBndl.getMessage( CLSCHMsgID.CHACTL_INTERNAL_ERROR, true ) );
        }
        catch( SQLException e )
        {
            s_logger.log( Level.SEVERE, e.toString(), e );
            if( e.getErrorCode() == ERROR_SHRINK_CONTAINS_DATA )
            {
                throw new FrameworkException( msgBndl.getMessage(
                        CLSCHMsgID.RESIZE_SHRINK_CONTAINS_DATA, true) );
            }
            else if( e.getErrorCode() == ERROR_MAX_FILE_SIZE )
            {
                // The shortfall is the needed space minus the tablespace and free diskgroup space:
                // 10 entities * 72 h * 1000000 bytes = 720000000 needed, against 500000000
                // present, gives 220000000 bytes, printed as 0.20.
                RetentionInfo retInfo = new RetentionInfo();
                long curSpace = retInfo.getTablespaceSize() + retInfo.getFreeDiskgroupSize();
                long targetSpace = entities * retInfo.getTargetRetention() * retInfo.getSpacePerTargetPerHour();
                double reqSpace = ( targetSpace - curSpace) / gbFactor;
                String reqAddSpace = String.format( "%.2f", reqSpace );
                throw new FrameworkException( MessageBundle.getMessage( CLSCHMsgID.RESIZE_EXCEEDS_MAX_FILE_SIZE,
                        true, reqAddSpace )
                        );
            }
            else
            {
                // Any other SQL error keeps the original exception as the cause.
                throw new FrameworkException( msgBndl.getMessage( CLSCHMsgID.MGMTDB_ERROR, true ), e);
            }
        }
    }

    private void eval( int entities )
            throws FrameworkException
    {
        RetentionInfo retInfo = new RetentionInfo();
        long maxSpace = retInfo.getTablespaceSize() + retInfo.getFreeDiskgroupSize();
        // For example, 10 entities at 72 h and 1000000 bytes per entity-hour need 720000000 bytes,
        // printed as 0.67.
        long targetSpace = entities * retInfo.getTargetRetention() * retInfo.getSpacePerTargetPerHour();
        String targetSpaceStr = String.format( "%.2f", targetSpace / gbFactor );

        // Equal space counts as available; otherwise the message also gives the extra space
        // needed, in gigabytes.
        if( targetSpace <= maxSpace )
        {
            Output.msg( MessageBundle.getMessage( CLSCHMsgID.SPACE_AVAILABLE, false, targetSpaceStr ) );
        }
        else
        {
            long addSpace = targetSpace - maxSpace;
            String addSpaceStr = String.format( "%.2f", addSpace / gbFactor );
            Output.msg( MessageBundle.getMessage( CLSCHMsgID.SPACE_NOT_AVAILABLE, false, targetSpaceStr,
                    addSpaceStr ) );
        }
    }

    private void resizeForce( int entities )
            throws FrameworkException
    {
        String result = "";
        Scanner scanner = new Scanner( System.in );

        // Answers are read as whitespace-separated tokens and compared ignoring case. 'no' returns
        // without changing anything, 'yes' proceeds, and any other token repeats the prompt.
        do
        {
            System.out.print( "All the monitored data will be deleted. Do you want to proceed? yes, no:" );
            result = scanner.next();
            if( result.equalsIgnoreCase( "no" ) )
            {
                return;
            }
        } while( !( result.equalsIgnoreCase( "yes" ) ) );

        // Data is removed first, on its own connection, and then the plain resize runs. A failing
        // resize therefore reports through the same error mapping after the data is already gone.
        removeCHAData();
        resize( entities );
    }

    private void removeCHAData()
            throws FrameworkException
    {
        try( Connection conn = getMGMTDBConnection(); )
        {
            // Any SQL failure here stops the force path before resize is called.
            CallableStatement cmt = conn.prepareCall( "{call CHA_LCMGMT.CLEANUP_CHA_DATA()}" );
            cmt.executeQuery();
            s_logger.log( Level.INFO, "clean up of all cha data successful" );

        }
        catch( SQLException e )
        {
            s_logger.log( Level.SEVERE, e.toString(), e );
            throw new FrameworkException( msgBndl.getMessage( CLSCHMsgID.CHACTL_INTERNAL_ERROR, true ) );
        }
    }
}
