/*
 * Builds a restore command from console text, choosing either one job id or every job whose
 * operation is STOPPED with status ERROR or STOPPED. The constructor then keeps only the jobs that
 * a per-job JobFlowController says can continue. synchronous() reports the jobs that were dropped.
 * execute() queues each remaining job in the shared restoreQueue, builds a restore logger in the
 * job directory and hands both to the subclass's submitToPool. restoreQueue maps job id to
 * TaskState and is read by restoreInProgress and restoreFailed, while updateCommonJob is called
 * for jobs rejected when restore-on-fail runs outside the console.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.FlowControllerGenerator;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;

public abstract class Restore<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>> extends Cmd {

    private final Language lang = Language.getInstance();
    private final boolean allFailedOption;
    /**
     * Set from the candidate count before filtering, so a single requested job that gets rejected
     * still counts as a single restore.
     */
    private final boolean singleRestore;
    /**
     * Number of candidates dropped because their controller could not continue; it is used only
     * for reporting in synchronous().
     */
    private final int removedJobs;
    /**
     * Holds a controller for every candidate, rejected ones included, in candidate order, so index
     * 0 is the controller of a single restore.
     */
    private final List<JobFlowController<CONFIG, JOB>> jobControllers = new ArrayList<>();
    /**
     * Candidate job ids; after construction it keeps only the ids whose controller can continue.
     */
    private final List<Integer> failedJobs = new ArrayList<>();
    private final UpgLogger logger;
    protected final ScheduledExecutorService commandPool;
    protected final Map<Integer, JOB> jobsTable;
    protected final Map<Integer, TaskState> restoreQueue;

    public Restore(Map<Integer, JOB> jobsTable, Map<Integer, TaskState> restoreQueue, FlowControllerGenerator<CONFIG, JOB> jobFlowControllerCreator, ScheduledExecutorService commandPool, String cmd, UpgLogger logger) {
        // matches() requires the whole command to fit the RESTORE pattern; any other text is
        // rejected with the command as the exception message.
        final Matcher matcher = ConsoleCommand.RESTORE.getRegexPattern().matcher(cmd);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(cmd);
        }
        // A non-null fourth group selects the all-failed form; otherwise the second group holds
        // the job id.
        this.allFailedOption = matcher.group(4) != null;

        this.jobsTable = jobsTable;
        this.restoreQueue = restoreQueue;

        if (allFailedOption) {
            // Get all the stopped jobs whose status is
            // either ERROR or STOPPED
            this.failedJobs.addAll(jobsTable.entrySet().stream()
                    .filter(e -> e.getValue().getOperation() == Operation.STOPPED)
                    .filter(e -> (e.getValue().getStatus() == Status.ERROR || e.getValue().getStatus() == Status.STOPPED))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList()));
        } else {
            final int jobId = Integer.parseInt(matcher.group(2));
            // An id absent from jobsTable is dropped silently, leaving failedJobs empty, so
            // execute() does nothing and synchronous() prints nothing.
            if (jobsTable.containsKey(jobId)) {
                this.failedJobs.add(jobId);
            }
        }
        this.logger = logger;
        this.commandPool = commandPool;
        // Example: an all-failed restore with three candidates, two of which cannot continue,
        // gives singleRestore false and removedJobs 2, and synchronous() reports 2.
        this.singleRestore = this.failedJobs.size() == 1;
        int removedJobsLocal = 0;
        // The iterator lets rejected ids be removed during the loop; each controller receives this
        // command and analyzes it before canContinue is checked.
        Iterator<Integer> i = this.failedJobs.iterator();
        while (i.hasNext()) {
            int id = i.next();
            JobFlowController<CONFIG, JOB> jobFlowController = jobFlowControllerCreator.getController(id, logger, this);
            jobControllers.add(jobFlowController);
            jobFlowController.analyzeCommand();
            if (!jobFlowController.canContinue()) {
                // This removes any jobs the command cannot continue with
                i.remove();
                removedJobsLocal++;
                updateFailedJob(id);
            }
        }
        this.removedJobs = removedJobsLocal;
    }

    protected abstract void submitToPool(int jobId, UpgLogger restoreLogger);

    protected abstract void updateCommonJob(int jobId);

    @Override
    public void synchronous() {
        // A single rejected job reports the controller's own error and skips the generic messages
        // below.
        if (singleRestore && removedJobs == 1) {
            jobControllers.get(0).printErrorMsgToConsole();
            return;
        }
        if (!singleRestore && removedJobs > 0) {
            logger.info(lang.txt("RJ_JOB_WRONG_STATE", removedJobs));
            StdUtil.errPrintln(lang.txt("RJ_JOB_WRONG_STATE", removedJobs));
        }
        // Also true when every candidate of an all-failed restore was removed; with two or more
        // removed, the wrong-state message is printed first.
        if (allFailedOption && failedJobs.size() == 0) {
            logger.info(lang.entxt("RJ_JOBs_NOT_EXIST"));
            StdUtil.errPrintln(lang.txt("RJ_JOBs_NOT_EXIST"));
        }
    }

    @Override
    public void execute() {
        // Each job that survived filtering is passed to restoreJob in selection order.
        failedJobs.forEach(this::restoreJob);
    }

    @Override
    public boolean detach() {
        return true;
    }

    @Override
    public boolean requireConfirmation() {
        // Confirmation is asked only when exactly one job survived filtering, and question() then
        // describes that job.
        return failedJobs.size() == 1;
    }

    @Override
    public String question() {
        // A job whose earlier restore failed gets the retry question; any other single job gets a
        // question naming its SID, stage and status.
        if (singleRestore) {
            JOB job = jobControllers.get(0).getJob();
            if (restoreFailed(job)) {
                return lang.txt("SR_CONFIRM", job.getJobId(), TaskState.FAILED.name());
            } else {
                return lang.txt("RJ_NON_ERR_ABORT_QUESTION", job.getJobId(), job.getOracleSid(),
                        job.getStageName(), job.getStatusName());
            }
        } else {
            return lang.txt("SR_INVALID");
        }
    }

    private void restoreJob(int jobId) {
        // The job must be in jobsTable and its SID must map to a config; otherwise an exception is
        // thrown before anything is queued.
        final CommonConfig config = Objects.requireNonNull(Settings.getInstance()
                .findConfigFromSID(jobsTable.get(jobId).getOracleSid()));
        // A job already in restoreQueue keeps its current state and is only logged as continuing;
        // a new one starts as QUEUED.
        if (restoreQueue.containsKey(jobId)) {
            final String txt = lang.entxt("SR_REST_CONTINUE", jobId, config.getSid());
            logger.info(txt);
        } else {
            final String txt = lang.entxt("SR_QUEUEING", jobId, config.getSid());
            logger.info(txt);
            restoreQueue.put(jobId, TaskState.QUEUED);
        }

        final String restoreLog = "restoration.log";
        final String restoreUserLog = "restoration_user.log";
        final String restoreLogErr = "restoration_err.log";

        // The restore logger writes three files in the job directory and shares the console
        // logger's local loggers.
        final UpgLogger restoreLogger = new UpgLoggerBuilder(config.getPath(Directory.JOB_DIRECTORY).toString())
                .newAppender(restoreLog)
                .newLocalAppender(restoreUserLog)
                .newIncidentsAppender(restoreLogErr)
                .shareLocalLoggers(logger)
                .create();

        final String path = config.getPath(Directory.JOB_DIRECTORY).toString();

        logger.info(lang.entxt("SR_LOGS_INFO", jobId, path));

        restoreLogger.info(lang.entxt("SR_START", jobId));

        // Submission comes last, so the queue entry and the logger exist before the subclass
        // starts the restore.
        submitToPool(jobId, restoreLogger);
    }

    private void updateFailedJob(int jobId) {
        // Only updated when restoring on failure outside the console
        if (!Settings.getInstance().isRestoreOnFail() || Settings.getInstance().isConsole()) {
            return;
        }
        updateCommonJob(jobId);
    }

    /*
    Returns true when the restore is in the following state:
    QUEUED
    PREPARING
    IN_PROGRESS
     */
    public static <JOB extends CommonJob<?, ?, JOB>> boolean restoreInProgress(JOB job, Map<Integer, TaskState> restoreQueue) {
        int jobId = job.getJobId();
        // A job that was never queued for restore counts as not in progress.
        if (!restoreQueue.containsKey(jobId)) {
            return false;
        }
        TaskState jobRestoreState = restoreQueue.get(jobId);
        boolean jobInQueue = jobRestoreState.equals(TaskState.QUEUED);
        boolean jobInProgress = jobRestoreState.equals(TaskState.IN_PROGRESS);
        boolean jobIsPreparing = jobRestoreState.equals(TaskState.PREPARING);
        return jobIsPreparing || jobInQueue || jobInProgress;
    }

    public boolean restoreFailed(JOB job) {
        int jobId = job.getJobId();
        boolean jobFailed;
        // True only for a FAILED entry; absent entries and every other state give false.
        if (restoreQueue.containsKey(jobId)) {
            TaskState jobRestoreState = restoreQueue.get(jobId);
            jobFailed = jobRestoreState.equals(TaskState.FAILED);
        } else {
            jobFailed = false;
        }
        return jobFailed;
    }
}
