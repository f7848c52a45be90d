package oracle.commonx.jobManager.monitor;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Watches the jobs of a run through the changes their work reports, and ends the run (an "exit"
 * command on the command queue) once no job is left to wait for.
 *
 * @param <CONFIG> the configuration type
 * @param <JOB>    the job type
 */
public abstract class AbstractJobMonitor<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>> implements Observer {

    protected final Language lang = Language.getInstance();
    protected final UpgLogger logger;
    protected final BlockingQueue<String> cmdQueue;

    /**
     * Set once the exit command is queued, so it is queued only once.
     */
    protected volatile boolean shutdownInProgress = false;

    protected AbstractJobMonitor(final UpgLogger logger, final BlockingQueue<String> cmdQueue) {
        this.logger = logger;
        this.cmdQueue = cmdQueue;
    }

    /**
     * Ends the run when no job is left to wait for.
     */
    public abstract void shutdownCheck();

    /**
     * Saves the state of the jobs, for a later run.
     */
    public abstract void createCheckPoint();

    /**
     * Queues the exit command that ends the run.
     */
    protected synchronized void stopTheParty() {
        // Repeat calls return without queueing a second exit.
        if (shutdownInProgress) {
            return;
        }
        try {
            logger.info(lang.entxt("JMX_8"));
            // put blocks until the queue has room. The flag is set only after the put succeeds, so
            // an interrupted put leaves it false and a later call tries again.
            cmdQueue.put("exit");
            shutdownInProgress = true;
            logger.info(lang.entxt("JMX_9"));
        }
        catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            // Restores the interrupt status that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return "[id|sid]" for each job, "[0]" for none
     */
    protected String listJobs(final List<JOB> jobs) {
        if (jobs.isEmpty()) {
            return "[0]";
        }
        final StringBuilder sb = new StringBuilder();
        // For example, two jobs give "[100|db1][101|db2]".
        jobs.forEach(job -> sb.append('[').append(job.getJobId()).append('|').append(job.getOracleSid()).append(']'));
        return sb.toString();
    }

    /**
     * Tells the user a job is done.
     */
    protected void informAboutFinishedJob(final boolean jobDone, final JOB job) {
        if (!jobDone) {
            return;
        }
        logger.info(lang.entxt("JOB_COMPLETED", job.getJobId()), lang.txt("JOB_COMPLETED", job.getJobId()));
        StdUtil.println(lang.txt("JOB_COMPLETED", job.getJobId()));
    }
}
