/*
 * Exit command of the console, built on the shared FatalExit. Before leaving it checks the restore
 * and abort queues: while any task there is unfinished it only prints a message. The controller
 * asks for confirmation whenever the reporter still lists running jobs, and the count goes into
 * the question.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.console.cmds.FatalExit;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;

/**
 * Ends the run. It waits while a job is being restored or stopped, and at the console it asks
 * first when jobs are still running.
 */
public class Exit<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends FatalExit<STAGE, CONTEXT, JOB> {

    public Exit(final List<ScheduledExecutorService> pools, final List<Thread> threads, final UpgLogger logger,
                final Map<Integer, TaskState> restoreQueue, final Map<Integer, TaskState> abortQueue,
                final CommonSettings<?, ?, ?> settings, final JobsReporter<STAGE, CONTEXT, JOB> jobsReporter) {
        super(pools, threads, logger, restoreQueue, abortQueue, settings, jobsReporter);
    }

    @Override
    public void execute() {
        // True when any restore or abort task in the two queues is not done yet.
        final boolean busy;
        // Both maps are locked together, restoreQueue first and then abortQueue, so the check sees
        // both queues at one moment; other code holding both locks should take them in the same
        // order.
        synchronized (restoreQueue) {
            synchronized (abortQueue) {
                busy = restoreQueue.values().stream().anyMatch(state -> !state.isDone())
                        || abortQueue.values().stream().anyMatch(state -> !state.isDone());
            }
        }
        if (busy) {
            // The exit is refused and nothing is shut down; the user can issue the command again
            // once the tasks finish.
            StdUtil.errPrintln(lang.txt("EXIT_TASKS_RUNNING"));
            return;
        }
        // Only reached when both queues are idle; the shutdown itself is the inherited coreExit.
        coreExit();
    }

    @Override
    public boolean requireConfirmation() {
        // A run with no running jobs exits without a question.
        return !jobsReporter.getRunningJobs().isEmpty();
    }

    @Override
    public String question() {
        return lang.txt("EXIT_QUESTION", jobsReporter.getRunningJobs().size());
    }
}
