/*
 * Observes job updates in deploy-style runs, tracks a MonitorState per database SID, and ends the
 * run once no job remains pending. The constructor builds that state map and, when the deploy mode
 * calls for reporting, a StateKeeper and an HTML state report. It then starts an EventLoop of
 * assistants, with the remote monitor added only for a distributed leader and the state publisher
 * only for a follower. Each update checkpoints and refreshes the report where reporting applies. A
 * job that stopped with an error either gets a restore command queued or an error report printed
 * once. The job's state is then updated and, on completion, shutdownCheck runs. Shutdown stops the
 * loop, saves follower state, may clean the config files directory, stops automatic mode and
 * queues exit.
 */
package oracle.upgrade.autoupgrade.jobManager.monitor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.jobManager.aloop.EventLoop;
import oracle.upgrade.autoupgrade.jobManager.aloop.FilesProtector;
import oracle.upgrade.autoupgrade.jobManager.aloop.MonAssistant;
import oracle.upgrade.autoupgrade.jobManager.aloop.RemoteUpgMonitor;
import oracle.upgrade.autoupgrade.jobManager.aloop.StageStopper;
import oracle.upgrade.autoupgrade.jobManager.aloop.StatePublisher;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.reports.HtmlReporter;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.commons.utils.schema.Parameters;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;

/**
 * Job monitor provides sets of operations around jobs. This class overrides certain workflow
 * starting with update() method.
 */
public class DeployTypeMon extends AbstractMonitor {
  /**
   * Filled from the configured upgrade entries; update, reportSickJob and checkForJobCompletion
   * look up the job's SID directly, so every observed job's SID must be one of those entries.
   */
  private final Map<String, MonitorState> dbMonitorState;
  private final SetProtection setProtection;
  private final EventLoop eventLoop;
  private final Settings settings;
  /**
   * Null unless reportingIsRequired; createCheckPoint and closeBackupJobs test for null, and the
   * other uses are guarded by reportingIsRequired.
   */
  private final StateKeeper watchdog;
  private final boolean reportingIsRequired;
  private final HtmlReporter htmlReporter;
  /**
   * Non-null only for a follower, matching the check in publishLastState.
   */
  private final StatePublisher publisher;

  /**
   * Default constructor.
   */
  public DeployTypeMon(Settings settings) {
    super(settings.getLogger());

    this.settings = settings;
    dbMonitorState = new HashMap<>();
    setProtection = new SetProtection(logger);

    htmlReporter = new HtmlReporter(settings.getAutoUpgLogs()
                                      + File.separator + "state.html", logger);

    boolean isDeploy = settings.getDepMode().isDeploy();
    boolean isUpgrade = settings.getDepMode() == DeployMode.UPGRADE;
    // True when exactly one of the two holds, for example a deploy mode other than UPGRADE. A mode
    // for which both hold, or neither, gets no checkpointing and no HTML report.
    reportingIsRequired = isDeploy ^ isUpgrade;
    if (reportingIsRequired) {
      watchdog = StateKeeper.newInstance(AutoUpgMain.jobsTable, settings);
    } else {
      watchdog = null;
    }

    // Set if any configured database carries the distributed-upgrade tune setting.
    boolean remoteUpgMon = false;
    for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
      dbMonitorState.put(uc.getSID(), new MonitorState(uc, logger));
      if (uc.getTuneSetting(TuneSetting.DISTRIBUTED_UPGRADE).isPresent()) {
        remoteUpgMon = true;
      }
    }

    eventLoop = EventLoop.newInstance(logger);
    eventLoop.addLast(new MonAssistant(settings, dbMonitorState))
      .addLast(new FilesProtector(settings, setProtection))
      .addLast(new StageStopper(settings));

    //when we are not also a follower
    if (remoteUpgMon && !settings.isFollower()) {
      eventLoop.addLast(new RemoteUpgMonitor(settings, AutoUpgMain.jobsTable));
    }

    if (settings.isFollower()) {
      publisher = new StatePublisher(settings);
      eventLoop.addLast(publisher);
    } else {
      publisher = null;
    }

    // Started only after every assistant has been appended.
    eventLoop.start();
  }

  @Override
  public void update(final Observable observable, final Object arg) {

    /*
     * Job version - persisting the job to maintain state and read it back by the console.
     */
    if (reportingIsRequired) {
      // Runs on every notification, before the job is inspected, so even updates for unfinished
      // jobs are checkpointed.
      watchdog.createCheckpoint();
      htmlReporter.updateReport();
    }

    // The observable must be a BackBone; any other type throws ClassCastException.
    final BackBone update = (BackBone) observable;
    final Job job = update.getJob();

    // Only a job that is both STOPPED and in ERROR takes the failure path; it is also dropped from
    // further monitoring.
    if (job.getOperation() == Operation.STOPPED && job.getStatus() == Status.ERROR) {
      reportSickJob(job);
      //further monitoring of this job is a total loss of CPU time
      job.setMonitored(false);
    }

    dbMonitorState.get(job.getOracleSid()).update(job);
    // Each completed job triggers a full shutdown check, which returns early while other jobs are
    // still pending.
    final boolean jobDone = checkForJobCompletion(job);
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
    if (areTherePendingJobs(derivePendingWork(), false)) {
      return;
    }
    // The event loop stops first, then follower state is saved, the config files are cleaned,
    // automatic mode is stopped, and exit is queued last.
    eventLoop.stop();

    logger.info(lang.entxt("JMX_6"));
    publishLastState();
    closeBackupJobs();
    Automatic.getInstance().stopNow();
    stopTheParty();
    logger.info(lang.entxt("CLOSE"));
  }

  private void publishLastState() {
    logger.info(lang.entxt("START"));
    // Non-followers have no publisher, so the save is skipped.
    if (!settings.isFollower()) {
      return;
    }

    publisher.save();
    logger.info(lang.entxt("END"));
  }

  @Override
  public void createCheckPoint() {
    if (watchdog == null) {
      return;
    }

    logger.info(lang.entxt("START"));
    watchdog.createCheckpoint();
    logger.info(lang.entxt("END"));
  }

  /**
   * Counts jobs not yet complete under the same rule update uses; for example, three jobs where
   * one is still running and not successful give 1.
   */
  private int derivePendingWork() {
    int jobs = 0;
    for (Job job : JobsReporter.getAllJobs()) {
      if (!checkForJobCompletion(job)) {
        jobs++;
      }
    }
    return jobs;
  }

  private void closeBackupJobs() {
    logger.info(lang.entxt("START"));

    // Files are cleaned only in console mode or when every job has finished. Otherwise, a
    // checkpoint is written if reporting applies and the files are left in place.
    if (settings.isConsole()
        || (JobsReporter.getFinishedJobs().size() == JobsReporter.getAllJobs().size())) {
      logger.info(lang.entxt("JMX_10"));
    } else {
      if (reportingIsRequired) {
        watchdog.createCheckpoint();
      }
      return;
    }

    File stateFiles = new File(settings.getConfigFilesBase());
    if (!stateFiles.exists() || !stateFiles.isDirectory()) {
      return;
    }
    File[] files = stateFiles.listFiles();
    // listFiles returns null on an I/O error, so nothing is deleted.
    if (files == null) {
      logger.warn(lang.entxt("JM_4"));
      return;
    }
    // The watchdog is stopped before the directory it may use is emptied.
    if (watchdog != null) {
      watchdog.stop();
    }
    for (File file : files) {
      // Files whose names contain the jobs index, settings, jobs table or state buffer names are
      // kept; every other entry is deleted, and a failure such as a non-empty subdirectory is only
      // logged.
      if (file.getName().contains(Parameters.JOBS_INDEX.val())
          || file.getName().contains(Parameters.SETTINGS.val())
          || file.getName().contains(Parameters.JOBS_TABLE.val())
          || file.getName().contains(Parameters.STATE_BUFFER.val())) {
        continue;
      }
      if (!file.delete()) {
        logger.warn(lang.entxt("JM_ERR_ON_CLEAN", file.getAbsoluteFile()));
      }
    }

    logger.info(lang.entxt("END"));
  }

  private void reportSickJob(Job job) {
    logger.info(lang.entxt("JM_SICKJOB", job.getOracleSid()));

    UpgradeConfig uc = dbMonitorState.get(job.getOracleSid()).getUpgradeConfig();
    // For a log extension "abc" this names "autoupgrade_abc_user.log" inside the job directory.
    final String logUSer = "autoupgrade_" + job.getLogExtension() + "_user.log";
    final String logs = uc.path(
      Directories.JOB_DIRECTORY.name()) + File.separator + logUSer;

    boolean isRestoration = uc.isRestoration();
    boolean isRestoreOnFail = settings.isRestoreOnFail();
    // A restore is queued only when both the global restore-on-fail setting and the database's
    // restoration option are on.
    if (isRestoreOnFail && isRestoration) {
      // If the state already reports a restore in progress, the initiated flag is cleared and
      // nothing more is queued.
      if (dbMonitorState.get(job.getOracleSid()).isRestoring()) {
        dbMonitorState.get(job.getOracleSid()).setRestoreInitiated(false);
        return;
      }
      try {
        System.err.print(lang.txt("JM_AUTO_RESTORE_MESSAGE",
                                  job.getOracleSid(), job.getStageName(),
                                  logs));
        logger.error(lang.entxt("JM_AUTO_RESTORE_MESSAGE",
                                job.getOracleSid(),
                                job.getStageName(),
                                logs));
        // The flag is set before the put, and an interrupted put clears it again.
        dbMonitorState.get(job.getOracleSid()).setRestoreInitiated(true);
        AutoUpgMain.cmdQueue.put("restore -job " + job.getJobId());
      } catch (InterruptedException e) {
        dbMonitorState.get(job.getOracleSid()).setRestoreInitiated(false);
        logger.warn(lang.entxt("JM_6", job.getJobId()));
      }
    } else {
      // The error report is printed and logged at most once per SID, because setErrorReported
      // marks it.
      if (!dbMonitorState.get(job.getOracleSid()).isErrorReported()) {
        System.err.print(lang.txt("JM_SICKJOB_REPORT",
                                  job.getOracleSid(),
                                  job.getStageName(),
                                  job.getOperationName(),
                                  job.getStatusName(),
                                  job.getErrorDetails(),
                                  logs));

        logger.error(lang.entxt("JM_SICKJOB_REPORT",
                                job.getOracleSid(),
                                job.getStageName(),
                                job.getOperationName(),
                                job.getStatusName(),
                                job.getErrorDetails(),
                                logs));
        dbMonitorState.get(job.getOracleSid()).setErrorReported();
      }
    }
  }

  private boolean checkForJobCompletion(final Job job) {
    boolean jobDone = false;

    // A job counts as done in either of two cases: outside console mode, when it has stopped and
    // no restore is under way; or in any mode, when JobsMonitor judges it successful.
    if (!Settings.getInstance().isConsole()
      && job.getOperation() == Operation.STOPPED
      && !dbMonitorState.get(job.getOracleSid()).isRestoring()) {
      jobDone = true;
    }
    if (JobsMonitor.checkForSuccessfulJob(job)) {
      jobDone = true;
    }
    return jobDone;
  }

  @Override
  public Optional<SetProtection> getSetProtection() {
    return Optional.of(setProtection);
  }
}
