/*
 * Resumes a stopped job identified by the number in the console command. The constructor parses
 * that number and has a JobFlowController analyze the command. execute() either prints the
 * controller's error, or clears the job's pending stop and restore entries and restarts it. A job
 * that was not restored gets a fresh thread for the same job, which is scheduled at once and
 * registered in dispatchersTable. A restored job is replaced in jobsTable by a new job under a new
 * id, handed to resumeJobAfterRestore, and then the settings are saved.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.config.CommonSettings;
import oracle.commons.helpers.Utilities;
import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.FlowControllerGenerator;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;

public abstract class Resume<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>> extends Cmd {
    /**
     * -1 when the command text holds no job number matching the RESUME pattern.
     */
    protected final int jobNo;
    protected final Map<String, AbstractJob> dispatchersTable;
    protected final ScheduledExecutorService scheduler;
    protected final JobFlowController<CONFIG, JOB> jobFlowController;
    protected final CommonSettings<CONFIG, ?, JOB> settings;
    protected final Pattern regexPattern = ConsoleCommand.RESUME.getRegexPattern();
    protected final UpgLogger logger;
    protected final Language lang = Language.getInstance();
    protected final Map<Integer, JOB> jobsTable;
    protected final Map<Integer, TaskState> restoreQueue;
    protected final Map<Integer, TaskState> stopQueue;

    public Resume(
            String cmd,
            Map<String, AbstractJob> dispatchersTable,
            ScheduledExecutorService scheduler,
            CommonSettings<CONFIG, ?, JOB> settings,
            FlowControllerGenerator<CONFIG, JOB> jobFlowControllerCreator,
            Map<Integer, JOB> jobsTable,
            Map<Integer, TaskState> restoreQueue,
            Map<Integer, TaskState> stopQueue,
            UpgLogger logger) {
        this.jobNo = getJobId(cmd);
        this.dispatchersTable = dispatchersTable;
        this.jobsTable = jobsTable;
        this.stopQueue = stopQueue;
        this.restoreQueue = restoreQueue;
        this.scheduler = scheduler;
        this.settings = settings;
        this.logger = logger;
        this.jobFlowController = jobFlowControllerCreator.getController(jobNo, logger, this);
        this.jobFlowController.analyzeCommand();
    }

    protected abstract boolean isRestored(JOB oldJob);

    protected abstract AbstractJob getRestartedJobThread(CONFIG config, JOB oldJob, UpgLogger logger);

    protected abstract JOB getNewJob(CONFIG config, int newJobId, JOB job);

    protected abstract void resumeJobAfterRestore(UpgLogger logger, JOB job, CONFIG config);

    private int getJobId(String cmd) {
        final Matcher matcher = regexPattern.matcher(cmd);
        // find() accepts a match anywhere in the text; the first group is the job number.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    @Override
    public void synchronous() {
        jobFlowController.printSyncMsgToConsole();
    }

    @Override
    public final void execute() {
        logger.info(lang.entxt("START"));
        // START is logged on both paths, but END only on the no-restore path.
        if (!jobFlowController.canContinue()) {
            jobFlowController.printErrorMsgToConsole();
        } else {
            stopQueue.remove(jobNo); // We need to remove the queued stop operation of this job.
            // Removing the restore entry makes restoreInProgress and restoreFailed report false
            // for this job id afterwards.
            restoreQueue.remove(jobNo);
            JOB oldJob = jobFlowController.getJob();
            CONFIG config = Objects.requireNonNull(settings.findConfigFromSID(oldJob.getOracleSid()));
            if (!isRestored(oldJob)) {
                // This is resume with no restore involved.
                logger.info(lang.entxt("JM_17", oldJob.getJobId()));
                // Clears the end time left from the stopped run before the job is scheduled again.
                oldJob.setEndTime(null);
                AbstractJob jobThread = getRestartedJobThread(config, oldJob, Utilities.createJobLogger(oldJob, config));
                // Runs the thread at once on the scheduler and keeps its Future on the thread
                // itself.
                jobThread.setFuture(scheduler.schedule(jobThread, 0, TimeUnit.SECONDS));
                // Keyed by lower-case SID, so this replaces any dispatcher already registered for
                // the same SID.
                dispatchersTable.put(oldJob.getOracleSid().toLowerCase(), jobThread);
                logger.info(lang.entxt("END"));
                return;
            }

            // Only one thread at a time may create the job that follows a restore
            synchronized (Resume.class) {
                // Clears the config's cached paths before the new job is built from it.
                config.clearPathMap();
                // We want to get a new job number to create the new job and keep the old data
                final int newJobId = JobManagerUtils.calculateJobId();
                final JOB newJob = getNewJob(config, newJobId, oldJob);

                // Set the start time of the new job slightly after now
                newJob.setStartTime(LocalDateTime.now().plus(100, ChronoUnit.MILLIS));

                logger.info(lang.entxt("JM_24", newJobId));

                // Here update jobTable with new job object, remove old job
                jobsTable.remove(jobNo);
                // The new job is in jobsTable before resumeJobAfterRestore runs, and settings are
                // saved only after that call returns.
                jobsTable.put(newJobId, newJob);

                resumeJobAfterRestore(logger, newJob, config);
                JobManagerUtils.saveSettings();
            }
        }
    }

    @Override
    public final boolean detach() {
        // Returns false when the controller rejected the resume or is missing.
        return jobFlowController != null && jobFlowController.canContinue();
    }
}
