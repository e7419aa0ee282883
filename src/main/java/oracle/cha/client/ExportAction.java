package oracle.cha.client;

import com.phm.core.PHMException;
import com.phm.core.UserToolkit;
import com.phm.embedded.project.EProject;
import com.phm.model.ProjectEncryptor;
import com.phm.project.ProjectLibrary;
import com.phm.project.model.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.target.Model;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * This class implements the action for the export-model action.
 */
public class ExportAction extends Action {
	
  /**
   * Logger for writing messages.
   */
  private final static Logger s_logger = Logger.getLogger(ExportAction.class.getName());
  
  private static final String APP_VERSION_NUM = "3.7.0"; //Hardcoded at the moment
  
  /*
   * The noun supplied to the verb for this action.
   */
  private String noun;
  
  /**
   * Constructor 
   */
  public ExportAction() {
  }
  
  
  /**
   * Constructor
   * @param noun the noun supplied to the export verb.
   */
  public ExportAction(String noun)
  {
    this.noun = noun;
  }
  
  /**
   * Display the usage syntax.
   */
  @Override
  void usage()
  {
    StringBuilder sb = new StringBuilder();
    
    // An empty noun prints the usage of every export form.
    if(noun.isEmpty() || noun.equals("model"))
      sb.append("chactl export model -name <model_name> -file <output_file>\n"); 
      
    if(noun.isEmpty() || noun.equals("repository"))
         sb.append(ExportRepository.getUsage());
    
    // An unknown noun prints nothing above, so it is cleared and the full usage is printed; the
    // second call always appends text, so the recursion ends.
    if(sb.length() == 0)
    {
      noun = "";
      usage();
    }
    
    else
      System.out.print(sb.toString());
  }

  /**
   * Execute the action and export the model.
   * @throws FrameworkException, if an error occurs.
   */
  @Override
  public void execute() throws FrameworkException
  {
    if(noun.equals("repository"))
      new ExportRepository().execute();
    else if(noun.equals("model"))
    {
      checkMandatoryOptions(Options.FILE, Options.NAME);
      checkSupportedOptions(Options.FILE, Options.NAME);
    
      String modelName = Options.NAME.getVal();
      String fileName = Options.FILE.getVal();
    
      exportModel(modelName, fileName);
    }
    else
      throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true)) ;  
  }
  
  /**
   * This method is responsible for exporting the model
   * @param modelName specifies the model to export
   * @param fileName is the name of the file where to store the exported Model
   * @throws FrameworkException
   */
  private void exportModel(String modelName, String fileName) throws FrameworkException   
  {
  
    Model model = Model.getModel(modelName);
    
    if(model == null)
      throw new FrameworkException(MessageBundle.getMessage(CLSCHMsgID.MODEL_NOT_FOUND, true, 
                                   new Object[] {modelName}));
      

      
    File file =new File(fileName);
    
    // An existing file is never overwritten.
    if(file.exists())
      throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.FILE_ALREADY_EXISTS, true)) ;


    model.open();
    try {
      Project project = model.getProject().getProject();
    
      ProjectLibrary prjLib = new ProjectLibrary(project, APP_VERSION_NUM);
    
      String projStr = UserToolkit.encodeXMLDoc(prjLib);
    
      try (FileOutputStream stream = new FileOutputStream(file)) {
    
        // The whole XML text is encrypted with the embedded project key; getBytes uses the platform
        // default charset.
        byte[] encBytes = ProjectEncryptor.encrypt(EProject.getKey(), projStr.getBytes());

        stream.write(encBytes);
      } catch (IOException | PHMException e) {
        s_logger.log(Level.SEVERE, e.toString(), e);
        throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.CHACTL_INTERNAL_ERROR, true));
      }
    } finally {
      // Runs on success and on every failure once the model is open.
      model.close();
    }
  }
}
