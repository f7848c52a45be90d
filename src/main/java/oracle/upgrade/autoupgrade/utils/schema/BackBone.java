package oracle.upgrade.autoupgrade.utils.schema;

import oracle.commons.config.Settings;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Base of the work done for an upgrade job.
 */
public abstract class BackBone extends CommonBackBone<Stage, ContextValues, UpgradeJob> {

    /**
     * @param jobId number of a job of the jobs table; the work logs to the utility's log
     */
    protected BackBone(final int jobId) {
        // The job comes from the jobs table by number, and the logger is the utility's global
        // logger, not a job logger.
        this(AutoUpgradeMain.jobsTable.get(jobId), Settings.getInstance().getLogger());
    }

    protected BackBone(final UpgradeJob job, final UpgLogger logger) {
        super(job, logger);
    }
}
