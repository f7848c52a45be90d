/*
 * Restores progress and status information from an earlier run. It reads progress.json and
 * status.json from a given log directory into the shared progress manager. Either file may be
 * absent and is then skipped, and progress is read before status. Any failure is logged as a
 * warning and not propagated, so recovery is best-effort.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;

public class ProgressStatusRecovery
{

    private final String baseLogDir;
    private final UpgLogger logger;

    private final Language lang = Language.getInstance();

    /**
     * Creates an instance of class ProgressStatusRecovery
     *
     * @param baseLogDir
     * @param logger
     */
    public ProgressStatusRecovery(String baseLogDir, UpgLogger logger)
    {
        this.baseLogDir = baseLogDir;
        this.logger = logger;
    }

    /**
     * Reads the progress and status files from the base log directory, if present
     */
    public void recoverStatus()
    {
        String orgStatusFile = baseLogDir + Constants.FILE_SEP + "status.json";
        String orgProgressFile = baseLogDir + Constants.FILE_SEP + "progress.json";

        JsonReader jsonReader = null;
        try
        {
            if( new File(orgProgressFile).exists())
            {
                // The reader is closed right after use. The variable keeps the last reader so the
                // finally block can close it if an exception occurred before that point.
                jsonReader = Json.createReader(new InputStreamReader(new FileInputStream(new File(orgProgressFile))));
                JsonObject home = jsonReader.readObject();
                ProgressManager.getInstance().readProgress(home);
                jsonReader.close();
            }

            if( new File(orgStatusFile).exists())
            {
                jsonReader = Json.createReader(new InputStreamReader(new FileInputStream(new File(orgStatusFile))));
                JsonObject home = jsonReader.readObject();
                ProgressManager.getInstance().readStatus(home);
                jsonReader.close();
            }
        }
        catch (Exception e)
        {
            // A failure in the progress file also skips the status file, since both are read in
            // one try block.
            logger.warn(e.getMessage());
            logger.warn(lang.entxt("CAN_NOT_INITIATE_PROGRESS_OBJECTS"));
        }
        finally
        {
            try
            {
                if (jsonReader != null)
                {
                    jsonReader.close();
                }
            }
            catch (Exception e)
            {
                // Errors from closing are only logged.
                logger.warn(lang.entxt("JSONREADER_CAN_NOT_BE_CLOSED"));
            }

        }

    }
}
