package oracle.upgrade.autoupgrade.jobManager;

import oracle.commons.pojo.tracing.Operation;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Restore;
import oracle.upgrade.autoupgrade.console.cmds.Resume;
import oracle.upgrade.autoupgrade.console.cmds.Stop;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Decides whether a stop, restore or resume command may act on an upgrade job, over the jobs
 * table and the restore and stop queues of the upgrade utility.
 */
public class UpgradeFlowController extends JobFlowController<UpgradeConfig, UpgradeJob> {

    public UpgradeFlowController(final int jobId, final UpgLogger logger, final Cmd cmd) {
        super(UpgradeSettings.getInstance(), AutoUpgradeMain.jobsTable, AutoUpgradeMain.restoreQueue,
                AutoUpgradeMain.abortQueue, jobId, logger, cmd);
    }

    @Override
    protected boolean isStop(final Cmd cmd) {
        return cmd instanceof Stop;
    }

    @Override
    protected boolean isRestore(final Cmd cmd) {
        return cmd instanceof Restore;
    }

    @Override
    protected boolean isResume(final Cmd cmd) {
        return cmd instanceof Resume;
    }

    /**
     * A job can be restored once it has stopped, unless a restore or a stop of it is under way.
     */
    @Override
    public void analyzeRestore() {
        // The checks run in this order and only the first failing one is reported; the missing job
        // comes first because the last check reads it. When none fails, the restore may go on.
        if (job == null) {
            processMsg("JOB_NOT_EXISTS", jobId, "restore");
        }
        else if (restoreQueue.containsKey(jobId) && !restoreQueue.get(jobId).isDone()) {
            // A restore that is done no longer blocks another.
            processMsg("JF_BEING_RESTORED", jobId);
        }
        else if (abortQueue.containsKey(jobId) && !abortQueue.get(jobId).isDone()) {
            // A finished entry in the abort queue does not block.
            processMsg("JF_BEING_ABORTED", jobId);
        }
        else if (job.getOperation() != Operation.STOPPED) {
            processMsg("JF_NOT_STOPPED", jobId);
        }
    }
}
