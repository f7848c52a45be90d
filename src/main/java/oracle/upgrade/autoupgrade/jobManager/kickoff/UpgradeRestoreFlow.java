/*
 * For each job id asked for, looks the job up in the previous run's jobs table and finds its
 * configuration by SID. It then marks the job QUEUED in the shared restore queue, builds a logger
 * that writes into the job directory, and submits a RestoreOrchestrator to the scheduler. Unknown
 * ids are reported to the log and to standard error, then skipped.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.pojo.Directory;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.TaskState;
import oracle.commonx.io.StdUtil;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreOrchestrator;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Run of the upgrade utility that restores jobs of the previous run ({@code -restore -jobs}): each
 * job named that the previous run knew is restored in the background, with its restoration logs in
 * the job directory.
 */
public class UpgradeRestoreFlow implements AbstractFlow {

    private final Language lang = Language.getInstance();
    private final UpgradeSettings settings;
    private final UpgLogger logger;
    private final ScheduledExecutorService scheduler;

    public UpgradeRestoreFlow(final UpgradeSettings settings, final UpgLogger logger, final ScheduledExecutorService scheduler) {
        this.settings = settings;
        this.logger = logger;
        this.scheduler = scheduler;
    }

    @Override
    public void executeWorkFlow() {
        // Counts the submitted restores; only this count decides whether the run is told to exit
        // below.
        int queued = 0;
        for (final int jobId : settings.systemRestoreJobs()) {
            final UpgradeJob job = AutoUpgradeMain.jobsTable.get(jobId);
            // A missing job short-circuits to a null config. An unknown id and a job whose SID has
            // no configuration are therefore reported alike.
            final UpgradeConfig config = job == null ? null : settings.findConfigFromSID(job.getOracleSid());
            if (config == null) {
                logger.warnBoth("JOB_NOT_EXISTS", jobId, "restore");
                StdUtil.errPrintln(lang.txt("JOB_NOT_EXISTS", jobId, "restore"));
                continue;
            }
            logger.info(lang.entxt("SR_QUEUEING", jobId, config.getSid()));
            // QUEUED is recorded before submission, so the entry exists before the orchestrator,
            // which gets the same queue, can start.
            AutoUpgradeMain.restoreQueue.put(jobId, TaskState.QUEUED);
            final String jobDir = config.getPath(Directory.JOB_DIRECTORY).toString();
            // The restore gets its own logger: its full, user and error logs are files in the job
            // directory, while local output is shared with the flow's logger.
            final UpgLogger restoreLogger = new UpgLoggerBuilder(jobDir)
                    .newAppender("restoration.log")
                    .newLocalAppender("restoration_user.log")
                    .newIncidentsAppender("restoration_err.log")
                    .shareLocalLoggers(logger)
                    .create();
            logger.info(lang.entxt("SR_LOGS_INFO", jobId, jobDir));
            restoreLogger.info(lang.entxt("SR_START", jobId));
            scheduler.submit(new RestoreOrchestrator(config, jobId, AutoUpgradeMain.restoreQueue, restoreLogger));
            queued++;
        }
        // with no job to restore, the run has nothing to wait for
        if (queued == 0) {
            try {
                AutoUpgradeMain.cmdQueue.put("exit");
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
