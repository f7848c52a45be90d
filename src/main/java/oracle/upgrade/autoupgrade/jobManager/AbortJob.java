/*
 * Aborts one upgrade job by cancelling its dispatcher's scheduled task, stopping follower
 * processes, killing and then interrupting the job thread, and recording the result. The
 * constructor reads the job's status from the shared jobsTable once. Unless the job is already
 * ABORTED, it enters the job in abortQueue as PREPARING. abortJobNo then moves that entry to
 * IN_PROGRESS, and finally to FINISHED or FAILED depending on whether the thread is gone. In both
 * outcomes it drops the dispatcher, keyed by lowercase SID, from the shared table.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.utils.rollback.os.FinishFollowers;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;

public final class AbortJob extends BackBone {

  private final int jobNo;
  private final Map<String, AbstractJob> dispatchersTable;
  private final boolean alreadyAborted;
  private final Language lang = Language.getInstance();
  private final UpgLogger logger;

  public AbortJob(final int jobNo, final Map<String, AbstractJob> dispatchersTable,
                  final UpgLogger logger) {
    setJobId(jobNo);
    this.jobNo = jobNo;
    this.logger = logger;
    this.dispatchersTable = dispatchersTable;
    // Snapshot taken at construction, so a status change between here and abortJobNo is not seen.
    // jobsTable must hold an entry for jobNo or this dereference fails.
    alreadyAborted = AutoUpgMain.jobsTable.get(jobNo).getStatus() == Status.ABORTED;
    if (!alreadyAborted) {
      AutoUpgMain.abortQueue.put(jobNo, TaskState.PREPARING);
    }
  }

  public void abortJobNo() {
    final Job job = AutoUpgMain.jobsTable.get(jobNo);
    // A second abort only warns and leaves both abortQueue and the dispatcher table untouched.
    if (alreadyAborted) {
      logger.warnBoth("JOB_ABORT_DOUBLE", job.getJobId(), job.getOracleSid(), job.getStatusName());
      return;
    }
    final AutoUpgDispatcher dispatcher
            = (AutoUpgDispatcher) dispatchersTable.get(job.getOracleSid().toLowerCase());
    final ScheduledFuture<?> future
            = (ScheduledFuture<?>) dispatcher.getFuture().orElseThrow(IllegalStateException::new);
    AutoUpgMain.abortQueue.put(jobNo, TaskState.IN_PROGRESS);
    // cancel(false) stops later scheduled runs but does not interrupt a run in progress, which is
    // why the live thread is handled below.
    future.cancel(false);
    // If the job thread is still running, stop its followers and kill it
    if (dispatcher.getJobThread().isPresent()) {
      final UpgradeConfig uc
              = Settings.getInstance().findUpgradeConfigFromSID(job.getOracleSid());
      final FinishFollowers finishFollowers = new FinishFollowers(uc, logger, getJob().getJobId());
      finishFollowers.runStep();
      // kill the thread and bring the state of the job in memory to final state
      try {
        logger.warnBoth("JOB_KILL_SWITCH", jobNo, job.getOracleSid());
        dispatcher.killSwitch();
        logger.warnBoth("JOB_THREAD_CLEAN", jobNo, job.getOracleSid());
      } catch (Exception e) {
        logger.errorBoth(e, "JOB_THREAD_ERR", jobNo, job.getOracleSid(), e.getMessage());
        job.setDetails(lang.txt("JOB_THREAD_ERR", jobNo, job.getOracleSid(), e.getMessage()));
      }
      // Waits up to 10 seconds, then interrupts a still-present thread and waits up to 10 more, so
      // this blocks for at most about 20 seconds.
      waitForJobToFinish(dispatcher, 10);
      dispatcher.getJobThread().ifPresent(jobThread -> {
        logger.warnBoth("INTERRUPTING_JOB", jobNo);
        jobThread.interrupt();
        waitForJobToFinish(dispatcher, 10);
      });
    }
    // Re-checks the thread after the waits. Its absence is the only path that marks the job
    // ABORTED.
    if (!dispatcher.getJobThread().isPresent()) {
      AutoUpgMain.abortQueue.put(jobNo, TaskState.FINISHED);
      job.setDetails(lang.txt("JOB_THREAD_DONE", jobNo, job.getOracleSid()));
      logger.infoBoth("JOB_THREAD_DONE", jobNo, job.getOracleSid());
      updateOperationAndStatusAndMessage(Operation.STOPPED, Status.ABORTED,
              lang.txt("KILLED_JOB", getJob().getJobId()));
      dispatcher.updateStatusReport(Status.ABORTED, "",
              lang.txt("KILLED_JOB", getJob().getJobId()));
    } else {
      logger.warnBoth("JOB_THREAD_STILL_RUNNING", jobNo, job.getOracleSid());
      AutoUpgMain.abortQueue.put(jobNo, TaskState.FAILED);
    }
    // remove the aborted job's dispatcher from memory
    dispatchersTable.remove(job.getOracleSid().toLowerCase());
  }

  /**
   * Polls once a second for up to the given number of seconds and returns as soon as the thread is
   * gone. For example, with seconds=10 and a thread that ends during the third sleep, it returns
   * after about 3 seconds. An interrupt restores the flag and ends the wait early.
   */
  private void waitForJobToFinish(final AutoUpgDispatcher dispatcher, final int seconds) {
    logger.info(lang.entxt("WAITING_FOR_JOB", jobNo));
    int i = 0;
    while (i < seconds && dispatcher.getJobThread().isPresent()) {
      try {
        TimeUnit.SECONDS.sleep(1);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
      i++;
    }
  }

}
