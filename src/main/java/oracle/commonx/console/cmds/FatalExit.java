package oracle.commonx.console.cmds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;

/**
 * Ends the run at once, without asking: it stops the automatic listings, the pools of the console
 * and the job manager, and the console's threads. The run ends when the command threads end.
 *
 * @param <STAGE>   the stage enum
 * @param <CONTEXT> the context enum
 * @param <JOB>     the job type
 */
public class FatalExit<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends Cmd {

    protected final Language lang = Language.getInstance();
    protected final List<ScheduledExecutorService> pools;
    protected final List<Thread> threads;
    protected final UpgLogger logger;
    protected final Map<Integer, TaskState> restoreQueue;
    protected final Map<Integer, TaskState> abortQueue;
    protected final CommonSettings<?, ?, ?> settings;
    protected final JobsReporter<STAGE, CONTEXT, JOB> jobsReporter;

    public FatalExit(final List<ScheduledExecutorService> pools, final List<Thread> threads, final UpgLogger logger,
                     final Map<Integer, TaskState> restoreQueue, final Map<Integer, TaskState> abortQueue,
                     final CommonSettings<?, ?, ?> settings, final JobsReporter<STAGE, CONTEXT, JOB> jobsReporter) {
        this.pools = pools;
        this.threads = threads;
        this.logger = logger;
        this.restoreQueue = restoreQueue;
        this.abortQueue = abortQueue;
        this.settings = settings;
        this.jobsReporter = jobsReporter;
    }

    @Override
    public void execute() {
        coreExit();
    }

    protected void coreExit() {
        // The job counts are logged first, before any pool or thread is stopped.
        logger.info(lang.entxt("EXIT_CORE", jobsReporter.getFinishedJobs().size(), jobsReporter.getAllJobs().size()));
        Automatic.getInstance().stopNow();
        // shutdownNow interrupts running tasks and drops queued ones, and returns without waiting
        // for them to end.
        pools.forEach(ScheduledExecutorService::shutdownNow);
        // An interrupt only asks a thread to stop. The run ends once the command threads react and
        // return.
        threads.forEach(Thread::interrupt);
    }
}
