/*
 * Renames a monitoring model in the management database after a sequence of checks, each failing
 * with its own message. The source must not be a default model, the new name must not already be a
 * base model or have a clone, and the source must exist and be unused. The rename is committed on
 * the same connection used for the checks, which is closed in the finally block.
 */
package oracle.cha.client;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.config.CHAConfigFactory;
import oracle.cha.config.CHAHandleConfig;
import oracle.cha.impl.config.CHAModelRW;
import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.target.Model;
import oracle.ops.mgmt.nls.MessageBundle;

class RenameAction extends Action
{
    private final static Logger s_logger = Logger.getLogger( RenameAction.class.getName() );

    private String              noun;

    public RenameAction( String noun )
    {
        this.noun = noun;
    }

    void usage()
    {
        Output.msg( "chactl rename model -from <model_name> -to <model_name>" );
    }

    public void execute()
            throws FrameworkException
    {

        if( !noun.equals( "model" ) )
            throw new FrameworkException( m_msgBndl.getMessage( CLSCHMsgID.INVALID_SYNTAX, true ) );

        // -from and -to are both required and are the only options accepted.
        checkMandatoryOptions( Options.FROM, Options.TO );
        checkSupportedOptions( Options.FROM, Options.TO );

        String modelName = Options.FROM.getVal();
        String newName = Options.TO.getVal();

        Connection conn = null;
        try
        {
            conn = getMGMTDBConnection();
            CHAConfigFactory factory = CHAConfigFactory.getInstance();
            CHAHandleConfig cfg = factory.handleConfig( conn );

            // Only the source name is tested against the default models.
            if( Model.isDefaultModel( modelName ) )
            {
                throw new FrameworkException( m_msgBndl.getMessage( CLSCHMsgID.BASE_MODEL, true ) );
            }

            CHAModelRW model = cfg.getBaseModel( newName );

            // 1. check if new name exists in cfg
            if( ( model != null ) )
                throw new FrameworkException( MessageBundle.getMessage( CLSCHMsgID.MODEL_ALREADY_EXISTS, true,
                        newName ) );

            // 2. check if a clone with the new name exists
            if( Model.cloneExists( newName ) )
                throw new FrameworkException( MessageBundle.getMessage( CLSCHMsgID.MONITORING_DATA_EXIST, true,
                        newName ) );

            // The same variable is reused, so from here it holds the source model and not the
            // target-name lookup.
            model = cfg.getBaseModel( modelName );

            if( model == null )
            {
                throw new FrameworkException( MessageBundle.getMessage( CLSCHMsgID.MODEL_NOT_FOUND, true, modelName ) );
            }

            // check if in use
            if( model.inUse() )
                throw new FrameworkException( MessageBundle.getMessage( CLSCHMsgID.MODEL_IN_USE, true, modelName ) );

            model.rename( newName );
            // The commit is reached only when every check has passed and rename has returned
            // without throwing.
            conn.commit();

        }
        catch( FrameworkException fe )
        {
            throw fe;
        }
        catch( Exception e )
        {
            // Any exception other than FrameworkException, checked or runtime, is logged and
            // reported as a generic internal error.
            s_logger.log( Level.SEVERE, e.toString(), e );

            throw new FrameworkException( m_msgBndl.getMessage( CLSCHMsgID.CHACTL_INTERNAL_ERROR, true ) );
        }
        finally
        {
            if( conn != null )
            {
                try
                {
                    conn.close();
                }
                catch( SQLException e )
                {
                    s_logger.log( Level.WARNING, e.toString(), e );
                }
            }
        }
    }

}
