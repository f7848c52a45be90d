/*
 * Shared base for the job monitors, which watch job progress and decide when the whole run may
 * end. Subclasses supply the shutdown test, checkpointing and file protection. This class gives
 * them three things: a pending-job check that logs which jobs hold the run open, a notice when a
 * job completes, and the final stop step. That step queues "exit" on AutoUpgMain.cmdQueue and then
 * logs the threads still alive. The shutdownInProgress flag is set once "exit" is queued, and
 * after that any further stop or shutdown attempt returns early.
 */
package oracle.upgrade.autoupgrade.jobManager.monitor;

import java.util.List;
import java.util.Observer;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * Framework class for upgrade and restore monitors.
 */
public abstract class AbstractMonitor implements Observer {
  final Language lang;
  final UpgLogger logger;
  /**
   * Becomes true only in stopTheParty after "exit" is queued successfully, and nothing here sets
   * it back to false.
   */
  boolean shutdownInProgress;

  /**
   * Default constructor
   */
  protected AbstractMonitor() {
    lang = Language.getInstance();
    shutdownInProgress = false;
    logger = Utilities.getNoLoggingLogger();
  }

  /**
   * Default constructor with explicit logging.
   */
  AbstractMonitor(UpgLogger logger) {
    lang = Language.getInstance();
    shutdownInProgress = false;
    this.logger = logger;
  }

  /**
   * Shutdown condition check. If the conditions are fine the monitor is shut down.
   */
  public abstract void shutdownCheck();

  /**
   * Create a check point for state. Useful in deferred state keeping mode.
   */
  public abstract void createCheckPoint();

  /**
   * Finisher!
   */
  void stopTheParty() {
    logger.info(lang.entxt("START"));
    // Repeated calls after a successful put return here, so "exit" is not queued again.
    if (shutdownInProgress) {
      return;
    }

    try {
      logger.info(lang.entxt("JMX_8"));
      AutoUpgMain.cmdQueue.put("exit");
      logger.info(lang.entxt("JMX_9"));
      shutdownInProgress = true;
    } catch (InterruptedException e) {
      logger.error(e.getMessage(), e);
      Thread.currentThread().interrupt();
    }

    logger.info(lang.entxt("JMX_7"));
    // Every live thread is logged except those whose group is named "system", ignoring case; a
    // thread with no group, which is one that has terminated, is logged too.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      boolean threadHasGroup = (thread.getThreadGroup() != null);

      if (threadHasGroup) {
        boolean isSystemThread;
        isSystemThread = thread.getThreadGroup().getName().equalsIgnoreCase("system");
        if (!isSystemThread) {
          logger.info(lang.entxt("JM_2", thread.getName(), thread.isDaemon()));
        }
      } else {
        logger.info(lang.entxt("JM_2", thread.getName(), thread.isDaemon()));
      }
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Returns true while pendingWork is positive, logging that count along with the pending, aborted
   * and failed jobs. When pendingWork is zero or negative, it returns true only if
   * checkForRestoredJobs is set and at least one job is being restored; otherwise it returns
   * false.
   */
  boolean areTherePendingJobs(int pendingWork, boolean checkForRestoredJobs) {
    if (pendingWork > 0) {
      logger.info(lang.entxt("JM_8",
                             pendingWork,
                             listJobs(JobsReporter.getPendingJobs()),
                             listJobs(JobsReporter.getAbortedJobs()),
                             listJobs(JobsReporter.getFailedJobs())));
      return true;
    }

    if (checkForRestoredJobs) {
      List<Job> restoringJobs = JobsReporter.getJobsBeingRestored();
      if (restoringJobs.size() > 0) {
        logger.info(lang
                      .entxt("JM_15", restoringJobs.size(), restoringJobs.toString()));
        return true;
      }
    }

    logger.info(lang.entxt("JM_9"));
    return false;
  }

  /**
   * Builds one "[id|sid]" entry per job, so two jobs give "[100|db1][101|db2]"; an empty list
   * gives "[0]".
   */
  private String listJobs(List<Job> jobs) {
    if (jobs.size() == 0) {
      return "[" + 0 + "]";
    }

    StringBuilder sb = new StringBuilder();

    for (Job job : jobs) {
      sb.append("[").append(job.getJobId()).append("|");
      sb.append(job.getOracleSid()).append("]");
    }

    return sb.toString();
  }

  /**
   * Module which knows nothing about the job details should at least get some info about jobs
   * being closed.
   *
   * @param jobDone true if the job is completed
   * @param job complete job
   */
  void informAboutFinishedJob(boolean jobDone, Job job) {
    // Unfinished jobs produce no output; a completed job is logged and also printed to standard
    // output.
    if (!jobDone) {
      return;
    }

    logger.info(lang.entxt("JOB_COMPLETED", job.getJobId()),
                lang.txt("JOB_COMPLETED", job.getJobId()));
    StdUtil.println(lang.entxt("JOB_COMPLETED", job.getJobId()));
    logger.info(lang.entxt("JM_COUNTDOWN", job.getJobId()));
  }

  public abstract Optional<SetProtection> getSetProtection();
}
