/*
 * Builds a text status report for one named container inside one job. report() looks the job up in
 * the shared AutoUpgMain.jobsTable, finds its UpgradeConfig by SID and checks the container name
 * against the names StateUtils derives for the job's current stage. It then appends the details,
 * the log locations and the tasks, in that order, to one StringBuilder. The task section reads the
 * container's own stage value from the job and hands it to a report class chosen for that stage.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.container;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.console.cmds.status.StatusUtils;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class to get container status of one job
 *
 */
public class JobContainer implements IReport {
  private final Language lang;
  private final Settings settings;
  private final UpgLogger logger;
  private final int jobId;
  private final String conName;

  /**
   * Integer.parseInt makes a non-numeric job id fail here with NumberFormatException, and the name
   * is trimmed so stray spaces typed by a user do not break the exact match done in report().
   */
  public JobContainer(Settings settings, UpgLogger logger, String jobId,
      String conName) {
    this.lang = Language.getInstance();
    this.conName = conName.trim();
    this.jobId = Integer.parseInt(jobId);
    this.settings = settings;
    this.logger = logger;
  }

  private void assembleDetails(StringBuilder sb, Job job, UpgradeConfig uc) {
    try {
      List<Job> runningJobs = JobsReporter.getRunningJobs();
      String elapsed;
      // Elapsed time is shown only while the job is in the running list; a finished job gets an
      // empty string. ChronoUnit.MINUTES truncates, so a start at 10:00:50 seen at 10:47:10 gives
      // "46 min".
      if (runningJobs.contains(job)) {
        long minutes = job.getStartTime().until(LocalDateTime.now(),
            ChronoUnit.MINUTES);
        elapsed = minutes + " min";
      } else {
        elapsed = "";
      }

      sb.append(lang.txt("CSJC_M1", uc.getSID(), elapsed,
          job.getStage().name(), conName));
    } catch (Exception e) {
      // A failure here only logs a warning, so the details line is missing but the log and task
      // sections are still appended.
      logger.warn(e.getMessage(), e);
    }
  }

  private void assembleLogFiles(StringBuilder sb, Job job, UpgradeConfig uc) {
    // The stage log directory follows the job's current stage, not the container's own progress.
    String stageLogs = StatusUtils.stageLogDirectory(job.getStage(), uc);
    sb.append(Constants.NEW_LINE).append(Constants.NEW_LINE)
        .append(lang.txt("CSJC_M2",
            uc.path(Directories.JOB_DIRECTORY.name()), stageLogs))
        .append(Constants.NEW_LINE);
  }

  private void assembleTasks(StringBuilder sb, Job job) {
    sb.append(Constants.NEW_LINE);
    // Assemble result
    sb.append(lang.txt("CSJC_M3")).append(Constants.NEW_LINE);
    // To determine which step in progress in container, we need to know which
    // stage from Job.
    Optional<ContextValues> opc = StateUtils.opcFxContextValue(() ->
            job.getFromDB(conName, ContextValues.container_stage),
        job.getStage());
    // An empty Optional means no container stage has been recorded yet, so a message naming the
    // job's stage is written and no stage report is built.
    if (!opc.isPresent()) {
      // Probably there is not yet any progress
      sb.append(Constants.NEW_LINE).append(lang.txt("CSJS_M7", job.getStage()));
      return;
    }
    ContextValues containerContextVal = opc.get();
    IReport report;
    // Each progress value maps to one report type: dbupgrade to UpgradeReport, pre/post checks to
    // ChecksReport, pre/post fixups to FixUpsReport, and the remaining four to GenericReport. Any
    // other constant throws IllegalArgumentException, which is not caught here and leaves report()
    // without a result.
    switch (containerContextVal) {
      case progress_dbupgrade:
        report = new UpgradeReport(conName, job, containerContextVal, logger);
        break;
      case progress_postchecks:
      case progress_prechecks:
        report = new ChecksReport(conName, job, containerContextVal, logger);
        break;
      case progress_postfixups:
      case progress_prefixups:
        report = new FixUpsReport(conName, job, containerContextVal, logger);
        break;
      case progress_preupgrade:
      case progress_clonedb:
      case progress_grp:
      case progress_sysupdates:
        report = new GenericReport(conName, job, containerContextVal, logger);
        break;
      default:
        throw new IllegalArgumentException(containerContextVal.name());
    }
    sb.append(report.report());
  }

  @Override
  public String report() {
    // For an unknown job id an active Automatic run is marked not ready and stopped before the
    // not-found message is returned.
    if (!AutoUpgMain.jobsTable.containsKey(jobId)) {
      if (Automatic.getInstance().isActive()) {
        // There is a running objective, we may not be able to check if
        // one stage is complete or not
        Automatic.getInstance().setStatusReady(false);
        Automatic.getInstance().stopNow(); // Don't enqueue any job
      }
      return lang.txt("CSJS_M1", jobId);
    }
    Job job = AutoUpgMain.jobsTable.get(jobId);
    UpgradeConfig uc = settings.findUpgradeConfigFromSID(job.getOracleSid());
    // Make sure the container is valid
    List<String> dbNames = StateUtils.ucToConNames(uc, job.getStage());
    // The match is exact and case-sensitive: " PDB1 " trimmed to "PDB1" matches, "pdb1" does not.
    boolean validDBName = dbNames.stream()
        .anyMatch(conName -> conName.equals(this.conName));
    if (!validDBName) {
      return lang.txt("CSJS_M9", conName, jobId);
    }

    StringBuilder sb = new StringBuilder();
    assembleDetails(sb, job, uc);
    assembleLogFiles(sb, job, uc);
    assembleTasks(sb, job);
    return sb.toString();
  }
}
