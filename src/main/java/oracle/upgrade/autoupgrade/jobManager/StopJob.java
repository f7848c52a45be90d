package oracle.upgrade.autoupgrade.jobManager;

import java.time.LocalDateTime;
import java.util.Map;

import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

/**
 * Stops one job: a job waiting for its start time does not start, a running one is interrupted.
 * The job ends STOPPED, so it can be resumed or restored; the stop queue tells where the stop
 * stands.
 *
 * @param <STAGE>   the stage enum
 * @param <CONTEXT> the context enum
 * @param <JOB>     the job type
 */
public final class StopJob<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> {

    private final Language lang = Language.getInstance();
    private final JOB job;
    private final Map<String, AbstractJob> dispatchersTable;
    private final Map<Integer, TaskState> stopQueue;
    private final UpgLogger logger;

    public StopJob(final JOB job, final Map<String, AbstractJob> dispatchersTable, final Map<Integer, TaskState> stopQueue,
                   final UpgLogger logger) {
        this.job = job;
        this.dispatchersTable = dispatchersTable;
        this.stopQueue = stopQueue;
        this.logger = logger;
    }

    public void stopJob() {
        final int jobId = job.getJobId();
        // The dispatchers are keyed by the lower-case SID; another case would find none, and the
        // job would still be marked stopped.
        final String key = job.getOracleSid().toLowerCase();
        // The stop shows in progress before the dispatcher is touched, so it is visible while the
        // dispatcher stops.
        setState(TaskState.IN_PROGRESS);
        // Removed before stopping so no one finds the dispatcher while it stops; with none, only
        // the job's state changes.
        final AbstractJob dispatcher = dispatchersTable.remove(key);
        if (dispatcher != null) {
            dispatcher.stop();
        }
        job.setEndTime(LocalDateTime.now());
        setState(TaskState.FINISHED);
        StdUtil.println(lang.txt("JOB_STOPPED", jobId, job.getOracleSid()));
        logger.infoBoth("JOB_STOPPED", jobId, job.getOracleSid());
        // The stop is marked done before the job shows as stopped: without the console the job's
        // end ends the run, and its exit is refused while a stop is in progress.
        new CommonBackBone<STAGE, CONTEXT, JOB>(job, logger) { }
                .updateOperationAndStatusAndMessage(Operation.STOPPED, Status.STOPPED, lang.txt("KILLED_JOB", jobId));
    }

    private void setState(final TaskState state) {
        // Writers lock the queue itself; readers must lock it too.
        synchronized (stopQueue) {
            stopQueue.put(job.getJobId(), state);
        }
    }
}
