package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.commons.config.CommonSettings;
import oracle.commons.helpers.Utilities;
import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.DispatcherChooser;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Later run of the upgrade utility with the same configuration and mode: the unfinished jobs of
 * the earlier run go on at the stage they reached; a restored job starts again as a new job.
 */
public class UpgradeReExecutionFlow extends ReExecutionFlow<UpgradeConfig, Stage, ContextValues, UpgradeJob> {

    public UpgradeReExecutionFlow(final UpgradeSettings settings, final UpgLogger logger,
                                  final ScheduledExecutorService scheduler, final Map<String, AbstractJob> jobs) {
        super(settings, AutoUpgradeMain.jobsTable, logger, scheduler, jobs, ContextValues.restored, Stage.GRPRESTORE);
    }

    /**
     * The new job keeps the database of the old one and starts from the beginning.
     */
    @Override
    protected UpgradeJob createJob(final UpgradeJob oldJob, final UpgradeConfig config, final int newJobId) {
        // Only the SIDs pass from the old job; its stage, operation and message are not kept, and
        // the new number replaces the old.
        return newPreparedJob(newJobId, oldJob.getOracleSid(), oldJob.getBootstrapSID());
    }

    /**
     * @return a new job in SETUP, prepared
     */
    static UpgradeJob newPreparedJob(final int jobId, final String sid, final String bootstrapSid) {
        // Both runs make their jobs here. Status FINISHED belongs to the preparing operation, so
        // the new job does not count as running.
        final UpgradeJob job = UpgradeJob.newInstance(jobId, sid, bootstrapSid);
        job.setStage(Stage.SETUP);
        job.setOperation(Operation.PREPARING);
        job.setStatus(Status.FINISHED);
        job.setMessage(Language.getInstance().txt("JS_7"));
        return job;
    }

    /**
     * Tells the status of the jobs (status.json) the number and the log folder of the job.
     */
    static void sendJobNo(final UpgradeConfig config, final int jobId, final UpgLogger logger) {
        try {
            // The SID is sent as both names, together with the job folder for the status to show.
            ProgressManager.getInstance().updateProgress(new CommonProgressEvent<>(CommonProgressEventType.SETJOBNO,
                    config.getSid(), config.getSid(), Stage.SETUP, null, String.valueOf(jobId),
                    new String[] {config.path(UpgradeDirectory.JOB_DIRECTORY.name())}, logger));
        } catch (final IOException e) {
            // A failed update is only logged; the job still starts.
            logger.warn(e.getMessage(), e);
        }
    }

    @Override
    protected void addPaths(final UpgradeConfig config, final int jobId, final CommonSettings<?, ?, ?> settings) {
        JmUtils.addPaths(config, jobId, settings);
    }

    /**
     * The job goes on at its start time, or at once when that has passed.
     */
    @Override
    protected void resumeJob(final UpgLogger logger, final UpgradeJob pJob, final UpgradeConfig config,
                             final ScheduledExecutorService scheduler, final Map<String, AbstractJob> jobs) {
        // The folder tree is made first, before anything for the job is logged or sent.
        JobManagerUtils.createDirTree(config);
        final UpgLogger jobLogger = Utilities.createJobLogger(pJob, config);
        sendJobNo(config, pJob.getJobId(), jobLogger);
        final AbstractJob job = DispatcherChooser.getDispatcher(settings.getDepMode(), pJob, config, jobLogger);
        // The start delay is in seconds; a start time already passed gives 0 or less, which the
        // scheduler runs at once. The future is kept on the dispatcher.
        job.setFuture(scheduler.schedule(job, JobManagerUtils.calculateJobStartTime(pJob), TimeUnit.SECONDS));
        // Keyed by the lower-case SID, the key a stop looks up.
        jobs.put(config.getSid().toLowerCase(), job);
        logger.info(lang.entxt("JM_JOB_RESUMED", config.getSid(), pJob.getJobId()));
    }
}
