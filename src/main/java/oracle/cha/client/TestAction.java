/*
 * Runs the "test offline" subcommand: replays a data file through a named model in a background
 * thread and waits for it to finish. offlineTest loads and opens the model, checks that the file
 * exists, parses the optional time window and picks a dataset name. It then starts
 * OfflineTestThread and joins it, turning any failure into a FrameworkException after logging the
 * thread's exception.
 */
package oracle.cha.client;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.resources.CLSCHMsgID;
import oracle.cha.target.Model;
import oracle.cha.target.OfflineTestThread;
import oracle.ops.mgmt.nls.MessageBundle;

class TestAction extends Action {
    private static final Logger logger = Logger.getLogger(TestAction.class.getName());

    private String noun;

    public TestAction(String noun)
    {
        this.noun = noun;
    }

    @Override
    void usage()
    {
        Output.msg("chactl test offline -model <model name> -file <data file>\n" +
                   "            [-dataset <dataset>] [-start <time> -end <time>]" );
    }

    @Override
    public void execute() throws FrameworkException
    {
        // "offline" is the only accepted noun; anything else is rejected with INVALID_SYNTAX.
        if (noun.equals("offline"))
        {
            // -model and -file are required. The dataset and time bounds are optional and default
            // inside offlineTest.
            checkMandatoryOptions(Options.MODEL, Options.FILE);
            checkSupportedOptions(
                    Options.MODEL, Options.FILE, Options.DATASET,
                    Options.START_TIME, Options.END_TIME);
            offlineTest(Options.MODEL.getVal(), Options.DATASET.getVal(),
                        Options.FILE.getVal(), Options.START_TIME.getVal(), Options.END_TIME.getVal());
        }
        else
        {
            throw new FrameworkException (m_msgBndl.getMessage (CLSCHMsgID.INVALID_SYNTAX, true));
        }
    }

    public void offlineTest(String modelName, String dataSetName, String datafile, String startTimeStr, String stopTimeStr) throws FrameworkException{
        // A null model yields MODEL_NOT_FOUND. The model is opened before the file check, so a bad
        // path is reported after open has already run.
        Model model = Model.getModel(modelName);
        if (model == null) {
            throw new FrameworkException(
                    MessageBundle.getMessage(CLSCHMsgID.MODEL_NOT_FOUND,
                                             true, new Object []{modelName}));
        }
        model.open();

        if (!new File(datafile).exists())
            throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_FILE_PATH, true));

        // With no bounds the window runs from 0 to Long.MAX_VALUE, covering every timestamp. Given
        // bounds are parsed with the "yyyy-MM-dd HH:mm:ss" pattern in the default time zone, and a
        // parse failure is reported as INVALID_SYNTAX.
        long startTime = 0;
        long stopTime = Long.MAX_VALUE;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try
        {
            if (startTimeStr != null)
                startTime = dateFormat.parse(startTimeStr).getTime();
            if (stopTimeStr != null)
                stopTime = dateFormat.parse(stopTimeStr).getTime();
        }
        catch (ParseException e)
        {
            logger.severe("Invalid date format. " + e.toString());
            throw new FrameworkException(m_msgBndl.getMessage(CLSCHMsgID.INVALID_SYNTAX, true));
        }
        if (dataSetName == null)
            dataSetName = "OfflineFILE";
        // The thread is started and then joined, so offlineTest blocks until the test ends.
        OfflineTestThread ott = new OfflineTestThread(model, dataSetName, datafile, startTime, stopTime);
        ott.startThread();
        try
        {
            ott.join();
        }
        catch (InterruptedException e) {
            // An interrupted join is only logged, and the outcome check below runs without waiting
            // any further.
            logger.log(Level.WARNING, "join interrupted", e);
        }
        // On failure, the thread's exception is logged when present, and the caller receives a
        // generic "Offline test failed" exception.
        if (ott.exitedSuccessfully())
            logger.info("Offline test successfully finished");
        else
        {
            logger.log(Level.SEVERE, "Offline test failed");
            Throwable failure = ott.getException();
            if (failure != null)
                logger.log(Level.SEVERE, failure.toString(), failure);
            throw new FrameworkException("Offline test failed");
        }

    }
}
