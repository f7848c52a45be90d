package oracle.upgrade.autoupgrade.console.cmds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Proceed command for upgrade jobs, adding upgrade-specific stage checks.
 */
public class UpgradeProceed extends Proceed<UpgradeJob> {

    public UpgradeProceed(
            String cmd,
            UpgLogger logger,
            Map<String, AbstractJob> dispatchersTable,
            JobsReporter<?, ?, UpgradeJob> jobsReporter,
            ScheduledExecutorService scheduler) {
        super(cmd, logger, dispatchersTable, jobsReporter, scheduler);
    }

    /**
     * Jobs in {@link Stage#DRAIN} or {@link Stage#REFRESHPDB} are always allowed to proceed;
     * any other job must be among the scheduled ones.
     *
     * @param scheduled the list of jobs scheduled for revalidation
     * @param job       the job that needs to be resumed.
     * @return true if the command may proceed for the job
     */
    @Override
    protected boolean validateStageAndState(List<UpgradeJob> scheduled, UpgradeJob job) {
        // A DRAIN job may proceed even if it is not in the scheduled list.
        if (job.getStage().equals(Stage.DRAIN)) {
            return true;
        } else {
            // A job in Stage.REFRESHPDB proceeds without any checks
            if (!(job.getStage().equals(Stage.REFRESHPDB) || scheduled.contains(job))) {
                StdUtil.errPrintln(lang.entxt("PROCEED_UPG_STAGE_ERROR"));
                return false;
            }
            return true;
        }
    }

}
