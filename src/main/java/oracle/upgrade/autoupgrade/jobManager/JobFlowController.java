/*
 * Validates a stop, restore or resume command against one job's current state before it is carried
 * out. The constructor fetches the job from the shared jobs table by id, and analyzeCommand routes
 * to the first analysis whose subclass predicate matches. Each analysis records and logs an error
 * pair or records a sync pair; callers then use canContinue to decide whether to proceed and the
 * print methods to show the outcome. The restore and abort queues are only read in this class.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Map;
import java.util.Objects;

import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.console.Cmd;

/**
 * Class that controls the different states a job can be into:
 * <ul>
 *     <li>Running
 *     <li>Stopped
 *     <li>Restored
 *     <li>Resumed
 * </ul>
 */
public abstract class JobFlowController<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>> {

    protected final Language lang = Language.getInstance();
    protected final CommonSettings<CONFIG, ?, JOB> settings;
    protected final Cmd cmd;
    protected final UpgLogger logger;
    protected final JOB job;
    protected final int jobId;
    /**
     * Each message is kept in two forms, one from entxt and one from txt; they stay null until an
     * analysis or processMsg fills them, and a non-null errorMsg is what blocks continuing.
     */
    protected String syncMsg = null;
    protected String syncMsgloc = null;
    protected String errorMsg = null;
    protected String errorMsgLoc = null;
    /**
     * Shared maps keyed by job id; the queues hold the task state of a restore or abort for that
     * job.
     */
    protected Map<Integer, JOB> jobsTable;
    protected Map<Integer, TaskState> restoreQueue;
    protected Map<Integer, TaskState> abortQueue;

    public JobFlowController(CommonSettings<CONFIG, ?, JOB> settings,
                             Map<Integer, JOB> jobsTable,
                             Map<Integer, TaskState> restoreQueue,
                             Map<Integer, TaskState> abortQueue,
                             int jobId,
                             UpgLogger logger,
                             Cmd cmd) {
        this.settings = settings;
        this.jobsTable = jobsTable;
        this.restoreQueue = restoreQueue;
        this.abortQueue = abortQueue;
        this.jobId = jobId;
        // May be null when the id is not in the table; both analyses check this first, before
        // calling any method on the job.
        this.job = jobsTable.get(this.jobId);
        this.logger = logger;
        this.cmd = cmd;
    }

    protected abstract boolean isStop(Cmd cmd);
    protected abstract boolean isRestore(Cmd cmd);
    protected abstract boolean isResume(Cmd cmd);

    /**
     * Analyze command in case is a restore command.
     */
    public abstract void analyzeRestore();

    /**
     * Analyze what command to execute:
     * <ul>
     *     <li>Restore.
     *     <li>Stop.
     *     <li>Resume (start).
     * </ul>
     */
    public void analyzeCommand() {
        // The checks are ordered and exclusive: a command matching several predicates is treated
        // as a stop, and one matching none leaves both message pairs null.
        if (isStop(cmd)) {
            analyzeStop();
        } else if (isRestore(cmd)) {
            analyzeRestore();
        } else if (isResume(cmd)) {
            analyzeResume();
        }
    }

    private void analyzeStop() {
        if (job == null) {
            errorMsg = lang.entxt("JOB_NOT_EXISTS", jobId, "abort");
            errorMsgLoc = lang.txt("JOB_NOT_EXISTS", jobId, "abort");
            logErrorMsg();
            return;
        }

        if (job.getOperation() == Operation.STOPPED) {
            errorMsg = lang.entxt("JF_ALREADY_STOPPED", jobId);
            errorMsgLoc = lang.txt("JF_ALREADY_STOPPED", jobId);
            logErrorMsg();
            return;
        }

        // A restore entry blocks the stop only while it is not done.
        if (restoreQueue.containsKey(jobId) && !restoreQueue.get(jobId).isDone()) {
            errorMsg = lang.entxt("JF_BEING_RESTORED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_RESTORED", jobId);
            logErrorMsg();
            return;
        }

        TaskState state = abortQueue.get(jobId);
        // An abort entry in a state other than QUEUED, PREPARING, IN_PROGRESS, FINISHED or FAILED
        // passes every check and, because the key exists, sets no sync message either.
        if (state != null && (state.equals(TaskState.QUEUED)  || state.equals(TaskState.PREPARING) || state.equals(TaskState.IN_PROGRESS)) ) {
            errorMsg = lang.entxt("ABORT_IN_PROGRESS", jobId,state.name());
            errorMsgLoc = lang.txt("ABORT_IN_PROGRESS", jobId,state.name());
            logErrorMsg();
            return;
        }
        if(state != null && (state.equals(TaskState.FINISHED))) {
            errorMsg = lang.txt("ABORT_DONE", jobId,state.name());
            errorMsgLoc = lang.txt("ABORT_DONE", jobId,state.name());
            logErrorMsg();
            return;
        }
        if(state != null && (state.equals(TaskState.FAILED))) {
            errorMsg = lang.entxt("ABORT_FAILED", jobId,state.name());
            errorMsgLoc = lang.txt("ABORT_FAILED", jobId,state.name());
            logErrorMsg();
            return;
        }
        // Only a job with no abort entry gets the abort confirmation message.
        if(!abortQueue.containsKey(jobId)) {
            syncMsg = lang.entxt("ABORT_JOB",jobId, job.getOracleSid());
            syncMsgloc = lang.txt("ABORT_JOB",jobId, job.getOracleSid());
        }

    }

    private void analyzeResume() {
        if (job == null) {
            errorMsg = lang.entxt("JOB_NOT_EXISTS", jobId, "resume");
            errorMsgLoc = lang.txt("JOB_NOT_EXISTS", jobId, "resume");
            logErrorMsg();
            return;
        }

        // A job with an end time, at the reporter's final stage, FINISHED and STOPPED counts as
        // successful and cannot be resumed.
        if (JobsMonitor.checkForSuccessfulJob(job)) {
            errorMsg = lang.txt("JOB_FINISHED", jobId, "resume");
            errorMsgLoc = lang.txt("JOB_FINISHED", jobId, "resume");
            logErrorMsg();
            return;
        }

        if (job.getOperation() != Operation.STOPPED) {
            errorMsg = lang.entxt("JF_NOT_STOPPED", jobId);
            errorMsgLoc = lang.txt("JF_NOT_STOPPED", jobId);
            logErrorMsg();
            return;
        }

        // Resume is refused while an abort or restore of this job is pending; done entries do not
        // block it.
        if (abortQueue.containsKey(jobId) && !abortQueue.get(jobId).isDone()) {
            errorMsg = lang.entxt("JF_BEING_ABORTED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_ABORTED", jobId);
            logErrorMsg();
            return;
        }

        if (restoreQueue.containsKey(jobId) && !restoreQueue.get(jobId).isDone()) {
            errorMsg = lang.entxt("JF_BEING_RESTORED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_RESTORED", jobId);
            logErrorMsg();
            return;
        }

        // A system-wide restore setting blocks every resume regardless of the job's state.
        if (Settings.getInstance().isSystemRestore()) {
            errorMsg = lang.entxt("JF_NO_RESUME", jobId);
            errorMsgLoc = lang.txt("JF_NO_RESUME", jobId);
            logErrorMsg();
            return;
        }

        syncMsg = lang.entxt("RESUME_JOB", jobId, job.getOracleSid());
        syncMsgloc = lang.txt("RESUME_JOB", jobId, job.getOracleSid());
    }


    /**
     * The job that is associated with the jobFlowController.
     * @return A typesafe Job.
     */
    public JOB getJob() {
        // Throws NullPointerException when no job exists for the constructor's id.
        return Objects.requireNonNull(job);
    }

    /**
     * Logs only when both forms are set.
     */
    protected void logErrorMsg() {
        if (errorMsg != null && errorMsgLoc != null) {
            logger.warn(errorMsg, errorMsgLoc);
        }
    }

    /**
     * Prints the txt form to standard error; the entxt form only goes to the log.
     */
    public void printErrorMsgToConsole() {
        if (errorMsgLoc != null) {
            StdUtil.errPrintln(errorMsgLoc);
        }
    }

    /**
     * Logs both forms but prints the entxt form to standard output.
     */
    public void printSyncMsgToConsole() {
        if (syncMsg != null) {
            logger.info(syncMsg, syncMsgloc);
            StdUtil.println(syncMsg);
        }
    }

    /**
     * True only if no error has been recorded; meaningful after analyzeCommand.
     */
    public boolean canContinue() {
        return errorMsg == null;
    }

    /**
     * Lets subclasses record and log an error pair from any message key.
     */
    protected void processMsg(String key, Object... values) {
        errorMsg = lang.entxt(key, values);
        errorMsgLoc = lang.txt(key,values);
        logErrorMsg();
    }

}
