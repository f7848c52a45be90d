package oracle.commonx.jobManager.monitor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.jobManager.aloop.EventLoop;
import oracle.upgrade.autoupgrade.jobManager.aloop.MonAssistant;

/**
 * Monitor of the jobs of a mode run: it reports jobs that fail, tells when jobs are done, keeps the
 * state of deploy and upgrade runs, and ends the run when every job is done. Its event loop runs
 * the assistants that watch the running jobs.
 *
 * @param <CONFIG>           the configuration type
 * @param <STAGE>            the stage enum
 * @param <JOB>              the job type
 * @param <SYSTEM_PARAMETER> the internal parameter type
 */
public abstract class DeployTypeMon<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, JOB extends CommonJob<STAGE, ?, JOB>,
        SYSTEM_PARAMETER extends CommonParameter> extends AbstractJobMonitor<CONFIG, JOB> {

    protected final JobsReporter<STAGE, ?, JOB> jobsReporter;
    protected final CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB> settings;
    protected final Map<Integer, JOB> jobsTable;
    /**
     * Keyed by SID and filled only in the constructor. Jobs whose SID has no entry are skipped by
     * doJobChecks.
     */
    protected final Map<String, MonitorState<CONFIG, STAGE, JOB>> dbMonitorState = new HashMap<>();
    protected final EventLoop eventLoop;

    /**
     * The state is kept only by runs a later run can go on with.
     */
    private final boolean reportingIsRequired;

    /**
     * @param reporter         the jobs of the run
     * @param settings         the settings
     * @param cmdQueue         where the exit command goes
     * @param jobsTable        the jobs table
     * @param restoreStage     the stage of a job being restored
     * @param heartbeatRetries the parameter of the heartbeats a job may miss
     * @param heartbeatSleep   the parameter of the seconds between heartbeats
     * @param startEventLoop   false when the subclass adds assistants and starts the loop itself
     */
    protected DeployTypeMon(final JobsReporter<STAGE, ?, JOB> reporter,
                            final CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB> settings,
                            final BlockingQueue<String> cmdQueue,
                            final Map<Integer, JOB> jobsTable,
                            final STAGE restoreStage,
                            final SYSTEM_PARAMETER heartbeatRetries,
                            final SYSTEM_PARAMETER heartbeatSleep,
                            final boolean startEventLoop) {
        super(settings.getLogger(), cmdQueue);
        this.jobsReporter = reporter;
        this.settings = settings;
        this.jobsTable = jobsTable;
        final DeployMode mode = settings.getDepMode();
        // Only deploy modes and UPGRADE write the state file; other modes never do.
        this.reportingIsRequired = mode.isDeploy() || mode == DeployMode.UPGRADE;
        // One state per configured SID. A later entry with the same SID replaces the earlier one.
        for (final CONFIG config : settings.getConfigEntries()) {
            dbMonitorState.put(config.getSid(), new MonitorState<>(config, logger));
        }
        this.eventLoop = EventLoop.newInstance(logger);
        // Added before the start so the assistant runs from the loop's first pass. When
        // startEventLoop is false, the subclass must start the loop.
        eventLoop.addLast(getMonitorAssistant(heartbeatRetries, heartbeatSleep));
        if (startEventLoop) {
            eventLoop.start();
        }
    }

    /**
     * @return the assistant that watches the running jobs
     */
    protected abstract MonAssistant<CONFIG, STAGE, JOB, SYSTEM_PARAMETER> getMonitorAssistant(SYSTEM_PARAMETER heartbeatRetries,
                                                                                           SYSTEM_PARAMETER heartbeatSleep);

    /**
     * @return the job a change is about
     */
    protected abstract JOB getJob(Observable observable, Object arg);

    @Override
    public void update(final Observable observable, final Object arg) {
        // The checkpoint is written on every change, before the checks, so the file already holds
        // the change if the checks end the run.
        doReporting();
        doJobChecks(getJob(observable, arg));
    }

    /**
     * Keeps the state of the jobs.
     */
    protected void doReporting() {
        createCheckPoint();
    }

    /**
     * Reports a failed job, tells when a job is done, and ends the run after the last one.
     */
    protected void doJobChecks(final JOB job) {
        final MonitorState<CONFIG, STAGE, JOB> state = dbMonitorState.get(job.getOracleSid());
        // Jobs of SIDs that are not configured are ignored.
        if (state == null) {
            return;
        }
        state.update(job);
        // a restore asked for a failed job is over once the job ends it without error
        if (state.isRestoring() && job.getOperation() == Operation.STOPPED && job.getStatus() != Status.ERROR
                && !jobsReporter.isJobBeingRestored(job)) {
            state.setRestoreInitiated(false);
        }
        // Runs on each update that sees a stopped, failed job. reportSickJob keeps the printed
        // report to once through setErrorReported.
        if (job.getOperation() == Operation.STOPPED && job.getStatus() == Status.ERROR) {
            reportSickJob(job, state);
        }
        if (checkForJobCompletion(job, state)) {
            if (state.setDoneReported()) {
                informAboutFinishedJob(JobsMonitor.checkForSuccessfulJob(job), job);
            }
            // Runs after every finished job, not only the last; it counts what is still pending
            // itself.
            shutdownCheck();
        }
    }

    @Override
    public synchronized void shutdownCheck() {
        // Once the exit is queued, nothing more is counted.
        if (shutdownInProgress) {
            return;
        }
        // On a first run, the jobs of the entries not made yet are pending too.
        final int unmade = settings.isFirstExecution() && !settings.isSystemRestore()
                ? Math.max(settings.getConfigEntries().size() - jobsReporter.getAllJobs().size(), 0) : 0;
        // For example, 5 entries with 3 jobs made, one still running, give 2 + 1 = 3 pending. The
        // max keeps the unmade count at 0 when there are more jobs than entries.
        final int pending = unmade + (int) jobsReporter.getAllJobs().stream()
                .filter(job -> !checkForJobCompletion(job, dbMonitorState.get(job.getOracleSid())))
                .count();
        if (pending > 0) {
            logger.info(lang.entxt("JM_8", pending, listJobs(jobsReporter.getPendingJobs()),
                    listJobs(jobsReporter.getAbortedJobs()), listJobs(jobsReporter.getFailedJobs())));
            return;
        }
        logger.info(lang.entxt("JMX_6"));
        // The loop is stopped and the last checkpoint written before the exit is queued, so the
        // state file holds the final state when the run ends.
        stopBackgroundJobs();
        stopTheParty();
    }

    /**
     * Stops the event loop and the automatic job listing, and saves the last state.
     */
    public void stopBackgroundJobs() {
        eventLoop.stop();
        Automatic.getInstance().stopNow();
        createCheckPoint();
    }

    /**
     * Saves the jobs table to the state file of the run.
     */
    @Override
    public void createCheckPoint() {
        // An empty table never replaces an existing state file.
        if (!reportingIsRequired || jobsTable.isEmpty()) {
            return;
        }
        // the settings guard the state file, which a follower's StatePublisher writes too
        synchronized (settings) {
            try {
                // The copy is what gets serialized, so the file always holds a ConcurrentHashMap
                // whatever map type jobsTable is.
                ObjectSerializer.serialize(new ConcurrentHashMap<>(jobsTable), settings.getStateFile(), logger);
            }
            catch (IOException e) {
                // A failed write is only logged and the run goes on.
                logger.warn(lang.entxt("SK_ERR_WRITE", settings.getStateFile()), e, lang.txt("SK_ERR_WRITE", settings.getStateFile()));
            }
        }
    }

    /**
     * A job is done when it succeeded or, without the console, when it stopped and is not being
     * restored; with the console a stopped job may still be resumed.
     */
    private boolean checkForJobCompletion(final JOB job, final MonitorState<CONFIG, STAGE, JOB> state) {
        if (JobsMonitor.checkForSuccessfulJob(job)) {
            return true;
        }
        // With the console, a job is done only when it succeeded.
        return !settings.isConsole() && job.getOperation() == Operation.STOPPED
                && !jobsReporter.isJobBeingRestored(job) && (state == null || !state.isRestoring());
    }

    /**
     * Prints the error of a failed job once, or queues its restore when the run restores failed
     * jobs and the database allows it.
     */
    private void reportSickJob(final JOB job, final MonitorState<CONFIG, STAGE, JOB> state) {
        logger.info(lang.entxt("JM_SICKJOB", job.getOracleSid()));
        if (settings.isRestoreOnFail() && state.getConfig().isRestoration()) {
            // A job failing while its restore is under way clears the restore flag and queues no
            // new restore.
            if (state.isRestoring()) {
                state.setRestoreInitiated(false);
                return;
            }
            StdUtil.errPrintln(lang.txt("JM_AUTO_RESTORE_MESSAGE", job.getOracleSid(), job.getStageName(), job.getJobId()));
            logger.error(lang.entxt("JM_AUTO_RESTORE_MESSAGE", job.getOracleSid(), job.getStageName(), job.getJobId()));
            // Set before the put so checks running meanwhile already see the job as restoring. It
            // is cleared again when the put is interrupted.
            state.setRestoreInitiated(true);
            try {
                // For example, "restore -job 102", taken off the queue like a typed command.
                cmdQueue.put("restore -job " + job.getJobId());
            }
            catch (InterruptedException e) {
                state.setRestoreInitiated(false);
                logger.warn(lang.entxt("JM_6", job.getJobId()));
                Thread.currentThread().interrupt();
            }
        }
        else if (state.setErrorReported()) {
            final String logs = state.getConfig().getPath(oracle.commons.pojo.Directory.JOB_DIRECTORY).toString();
            StdUtil.errPrintln(lang.txt("JM_SICKJOB_REPORT", job.getOracleSid(), job.getStageName(),
                    job.getOperation().name(), job.getStatusName(), job.getMessage(), logs));
            logger.error(lang.entxt("JM_SICKJOB_REPORT", job.getOracleSid(), job.getStageName(),
                    job.getOperation().name(), job.getStatusName(), job.getMessage(), logs));
        }
    }
}
