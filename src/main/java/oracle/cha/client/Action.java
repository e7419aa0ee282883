package oracle.cha.client;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.cha.jdbc.ConnectionFactory;
import oracle.cha.resources.CLSCHMsgID;
import oracle.cluster.cha.CHAFactory;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.server.Node;
import oracle.cluster.util.NotExistsException;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * Base of the chactl verbs. The driver sets the options, then calls execute(), or usage() for
 * -help.
 */
abstract class Action
{
   static final MessageBundle m_msgBndl = CHACTLDriver.s_msgBndl;
   static final MessageBundle m_msgBndl_Prkf =
      MessageBundle.getBundle(MessageBundle.PRKF_BUNDLE, MessageBundle.PRKF_FACILITY);

   abstract void usage();

   public abstract void execute() throws FrameworkException;

   /**
    * Any option given that is not listed here is a syntax error.
    */
   void checkSupportedOptions(CmdOption... supported) throws FrameworkException
   {
      for (CmdOption opt : CmdOption.all())
      {
         if (!opt.isOptSet())
            continue;
         boolean found = false;
         for (CmdOption sup : supported)
            found |= (sup == opt);
         if (!found)
            throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
      }
   }

   /**
    * Every option listed here must have been given.
    */
   void checkMandatoryOptions(CmdOption... mandatory) throws FrameworkException
   {
      for (CmdOption opt : mandatory)
         if (!opt.isOptSet())
            throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
   }

   static Connection getMGMTDBConnection() throws SQLException
   {
      return ConnectionFactory.getInstance().getConnection();
   }

   /** The node of the cluster of this name. */
   Node getNode(String nodeName) throws NotExistsException, SoftwareModuleException
   {
      Node node = new Node(nodeName);
      if (!CHAFactory.getInstance().getCHA().crsResource().fetchStatusByNodes().containsKey(node))
         throw new NotExistsException("node " + nodeName + " does not exist");
      return node;
   }
}
