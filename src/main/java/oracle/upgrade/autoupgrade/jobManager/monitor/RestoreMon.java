/*
 * Monitors jobs during a restore run and ends it once every job has stopped and no restore remains
 * outstanding. The constructor creates a StateKeeper, starts an EventLoop holding only a
 * FilesProtector, and builds a MonitorState per configured SID. Each update checkpoints and drops
 * a job that stopped in error from further monitoring, with no error report or restore. It then
 * updates that job's state and, if the job is complete, calls shutdownCheck. Shutdown waits for
 * pending and restoring jobs, then stops the loop and the watchdog before queuing exit;
 * createCheckPoint does nothing, since checkpoints come from update.
 */
package oracle.upgrade.autoupgrade.jobManager.monitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.jobManager.aloop.EventLoop;
import oracle.upgrade.autoupgrade.jobManager.aloop.FilesProtector;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;

/**
 * Job monitor provides sets of operations around jobs. This class overrides certain workflow
 * starting with update() method.
 */
public class RestoreMon extends AbstractMonitor {
  private final EventLoop eventLoop;
  private final Settings settings;
  private final Map<String, MonitorState> dbMonitorState;
  private final SetProtection setProtection;
  private final StateKeeper watchdog;

  /**
   * Default constructor.
   */
  public RestoreMon(Settings settings) {
    super(settings.getLogger());

    this.settings = settings;
    dbMonitorState = new HashMap<>();
    setProtection = new SetProtection(logger);

    eventLoop = EventLoop.newInstance(logger);
    // Always created here, unlike in DeployTypeMon, so the checkpoint and stop calls need no null
    // checks.
    watchdog = StateKeeper.newInstance(AutoUpgMain.jobsTable, settings);

    eventLoop.addLast(new FilesProtector(settings, setProtection))
      .start();

    for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
      dbMonitorState.put(uc.getSID(), new MonitorState(uc, logger));
    }
  }

  @Override
  public void update(Observable observable, Object arg) {
    final BackBone update = (BackBone) observable;
    final Job job = update.getJob();

    // Checkpoints on every notification, before the job is inspected.
    watchdog.createCheckpoint();

    if (job.getOperation() == Operation.STOPPED && job.getStatus() == Status.ERROR) {
      //further monitoring of this job is a total loss of CPU time
      job.setMonitored(false);
    }

    dbMonitorState.get(job.getOracleSid()).update(job);
    boolean jobDone = isJobComplete(job);
    informAboutFinishedJob(jobDone, job);
    if (jobDone) {
      shutdownCheck();
    }
  }

  @Override
  public void shutdownCheck() {
    logger.info(lang.entxt("START"));
    if (shutdownInProgress) {
      return;
    }

    // Passing true also keeps the run open while any job is being restored.
    if (areTherePendingJobs(deriveJobsPendingToRestore(), true)) {
      return;
    }
    // The event loop and the watchdog are stopped before exit is queued.
    eventLoop.stop();
    watchdog.stop();
    stopTheParty();
    logger.info(lang.entxt("CLOSE"));
  }

  @Override
  public void createCheckPoint() {
  }

  /**
   * A job is never complete in console mode or while its database is restoring; otherwise it is
   * complete once it has stopped, whatever its status.
   */
  private boolean isJobComplete(Job job) {
    logger.info(lang.entxt("START"));

    if (settings.isConsole()) {
      return false;
    }
    //if we issued job to restore DB then we should not kill this
    if (dbMonitorState.get(job.getOracleSid()).isRestoring()) {
      return false;
    }

    return job.getOperation() == Operation.STOPPED;
  }

  /**
   * Applies isJobComplete to every job, so each call logs one START entry per job.
   */
  private int deriveJobsPendingToRestore() {
    return (int) JobsReporter
      .getAllJobs()
      .stream()
      .filter(job -> !isJobComplete(job))
      .count();
  }

  @Override
  public Optional<SetProtection> getSetProtection() {
    return Optional.of(setProtection);
  }

}
