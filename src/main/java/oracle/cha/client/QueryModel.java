/*
 * Prints monitoring-model configuration from the management database, doing all its work in the
 * constructor once options are parsed. With -name it loads that base model, prints any
 * version-check message, prints each visible attribute and, with -verbose, the targets using the
 * model. Without -name it prints the names of all base models. One connection serves both branches
 * and is closed in the finally block, and SQL failures surface as a generic internal-error
 * message.
 */
package oracle.cha.client;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.config.CHAConfigFactory;
import oracle.cha.config.CHAHandleConfig;
import oracle.cha.impl.config.Attributes;
import oracle.cha.impl.config.CHAModelRW;
import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.target.Model;
import oracle.cha.target.ModelIncompatibleException;
import oracle.cha.util.CHAUtil;
import oracle.ops.mgmt.nls.MessageBundle;

class QueryModel extends QueryAction
{
    private final static Logger s_logger = Logger.getLogger( QueryModel.class.getName() );
    private String modelName;
    private boolean verbose = false;
    private static final String USED_IN_TARGET = "Used in Target";

    public QueryModel() throws FrameworkException
    {
        s_logger.fine( "In query model action executeCHA" );
        // Only -name and -verbose are accepted, and both are optional, so a missing name selects
        // the list-all branch below.
        checkSupportedOptions( Options.NAME, Options.VERBOSE );

        modelName  = Options.NAME.getVal();
        verbose  = Options.VERBOSE.isOptSet();

        Connection conn = null;
        try
        {
            conn = getMGMTDBConnection();

            CHAConfigFactory      chaconffact = CHAConfigFactory.getInstance();
            // The handle config is bound to this connection and is used only to look up a single
            // base model by name.
            CHAHandleConfig       hcfg        = chaconffact.handleConfig( conn );

            if( modelName != null )
            {
                CHAModelRW baseModel = hcfg.getBaseModel( modelName );
                if( baseModel == null )
                    throw new FrameworkException( MessageBundle.getMessage( CLSCHMsgID.MODEL_NOT_FOUND, true,
                        modelName ) );

                Map<Attributes, String> attr = baseModel.getAttributes();

                // print a warning (not a error)
                try
                {
                    // On failure the message is printed and execution continues into the attribute
                    // listing below.
                    Model.checkVersion( attr );
                }
                catch( ModelIncompatibleException e )
                {
                    Output.msg( e.getMessage() );
                }

                Output.msg( MessageBundle.getMessage( CLSCHMsgID.MONITORING_MODEL, false, modelName ) );
                // Attributes print in enum declaration order. Internal ones are never shown,
                // verbose-only ones need -verbose, and an attribute missing from the map prints
                // with an empty value, as '<description>: '.
                for( Attributes key : Attributes.values() )
                {

                    if( !key.isInternal() && ( !key.isVerbose() || verbose ) )
                        Output.msg( key.getDescription() + ": " + ( attr.get( key ) != null ? attr.get( key ) : "" ) );
                }

                // also print out targets with this model. only applicable if verbose flag is set
                if( verbose )
                {
                    Output.msg( USED_IN_TARGET + ": " + CHAUtil.listToString( CHAModelRW.getTargetModelUsed( conn,
                            modelName ) ) );
                }

            }
            else
            {
                // gets all base models

                List<String> baseModels = CHAModelRW.getAllBaseModels( conn );

                // An empty list is reported as an error rather than printed as an empty line.
                if( baseModels.size() == 0 )
                { throw new FrameworkException( m_msgBndl.getMessage( CLSCHMsgID.NO_MODEL_FOUND, true ) ); }
                Output.msg( MessageBundle.getMessage( CLSCHMsgID.MONITORING_MODELS, false,
                        CHAUtil.listToString( baseModels ) ) );
            }
        }
        catch( FrameworkException fe )
        {
            throw fe;
        }
        catch( SQLException sqle )
        {
            s_logger.log( Level.SEVERE, sqle.toString(), sqle );
            // The SQL error is logged with its stack trace, then replaced by a generic message, so
            // the details stay in the log.
            throw new FrameworkException( m_msgBndl.getMessage( CLSCHMsgID.CHACTL_INTERNAL_ERROR, true ) );
        }
        finally
        {
            try
            {
                if( conn != null )
                {
                    s_logger.finest( "About to close db connection" );
                    conn.close();
                }
            }
            catch( SQLException sqle )
            {
                // A failure to close is only logged, so it cannot replace an exception already
                // propagating from the try block.
                s_logger.log( Level.WARNING, sqle.toString(), sqle );
            }

        }

    }
}
