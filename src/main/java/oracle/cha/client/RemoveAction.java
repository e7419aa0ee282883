/*
 * Deletes a user-defined monitoring model after checking that the noun is model, that the name is
 * not a default model, that the model exists and that no target uses it.
 */
package oracle.cha.client;

import java.util.logging.Logger;

import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.target.Model;
import oracle.ops.mgmt.nls.MessageBundle;

class RemoveAction extends Action
{
    private final static Logger s_logger = Logger.getLogger( RemoveAction.class.getName() );

    private String              noun;

    public RemoveAction( String noun )
    {
        this.noun = noun;
    }

    @Override
    void usage()
    {
        Output.msg( "chactl remove model -name <model_name>" );
    }

    @Override
    public void execute()
            throws FrameworkException
    {

        if( !noun.equals( "model" ) )
            throw new FrameworkException( m_msgBndl.getMessage( CLSCHMsgID.INVALID_SYNTAX, true ) );
        // -name is required and is the only option accepted.
        checkMandatoryOptions( Options.NAME );
        checkSupportedOptions( Options.NAME );

        String modelName = Options.NAME.getVal();

        if( Model.isDefaultModel( modelName ) )
        {
            throw new FrameworkException( m_msgBndl.getMessage( CLSCHMsgID.BASE_MODEL, true ) );
        }

        // The lookup comes after the default-model test, so a default name is rejected even when
        // no such model exists.
        Model model = Model.getModel( modelName );
        if( model == null )
            throw new FrameworkException( MessageBundle.getMessage( CLSCHMsgID.MODEL_NOT_FOUND, true, modelName ) );

        if( model.inUse() )
            throw new FrameworkException( MessageBundle.getMessage( CLSCHMsgID.MODEL_IN_USE, true, modelName ) );

        model.remove();
    }

}
