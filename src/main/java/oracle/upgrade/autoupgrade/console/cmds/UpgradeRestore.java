/*
 * Binds the generic restore command to the upgrade job tables and to UpgradeFlowController.
 * Accepted jobs are restored by submitting a RestoreOrchestrator to the command pool. Jobs
 * rejected when restore-on-fail runs outside the console are marked STOPPED with status ERROR, the
 * same pair that Restore's all-failed form selects.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.jobManager.UpgradeFlowController;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreOrchestrator;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public final class UpgradeRestore extends Restore<UpgradeConfig, UpgradeJob> {

    public UpgradeRestore(String cmd, UpgLogger logger, ScheduledExecutorService commandPool) {
        super(
                AutoUpgradeMain.jobsTable,
                AutoUpgradeMain.restoreQueue,
                UpgradeFlowController::new,
                commandPool,
                cmd,
                logger);
    }

    @Override
    protected void submitToPool(int jobId, UpgLogger restoreLogger) {
        UpgradeConfig config = Objects.requireNonNull(UpgradeSettings.getInstance()
                .findConfigFromSID(jobsTable.get(jobId).getOracleSid()));
        // The orchestrator receives restoreQueue and the job's restore logger; this call returns
        // once the task is submitted.
        commandPool.submit(new RestoreOrchestrator(config, jobId, restoreQueue, restoreLogger));
    }

    @Override
    protected void updateCommonJob(int jobId) {
        // The anonymous BackBone subclass is created for this one job, and its update() is called
        // immediately.
        new BackBone(jobId) {
            void update() {
                updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
            }
        }.update();
    }
}
