package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TimerTask;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * This class is called by a scheduler to run in the background and maintain
 * a record in the disk where all the context for the upgrade jobs is being kept.
 *
 */
public final class StateKeeper extends TimerTask {

    private final File stateFile;
    private final UpgLogger logger;
    private final Map<Integer, Job> jobsTable;

    public StateKeeper(UpgLogger logger, Map<Integer, Job> jobsTable, String stateFile) {
        this.logger = logger;
        this.jobsTable = jobsTable;
        this.stateFile = new File(stateFile);
    }

    /**
     * Runs on every timer tick and writes a snapshot of jobsTable to stateFile.
     */
    @Override
    public void run() {
        logger.info(AppContext.lang.entxt("START"));
        // With no jobs the existing state file is left untouched, and STOP is not logged on this
        // path.
        if (jobsTable.size() == 0) {
            return;
        }
        try {
            ObjectSerializer.serialize(jobsTable, stateFile.getAbsolutePath(), logger);
        } catch (IOException e) {
            // The English text goes to the log and the localized text to the console.
            String msgen = AppContext.lang.entxt("SK_ERR_WRITE", stateFile.getAbsoluteFile());
            String msg = AppContext.lang.txt("SK_ERR_WRITE", stateFile.getAbsoluteFile());
            System.err.println(msg);
            logger.warn(msgen, e, msg);
        }
        logger.info(AppContext.lang.entxt("STOP"));
    }
}
