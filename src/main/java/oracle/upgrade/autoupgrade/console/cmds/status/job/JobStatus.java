/*
 * Builds the full text status of one job from the shared AutoUpgMain.jobsTable. report() resolves
 * the job's UpgradeConfig by SID, then appends four sections in order: a header with start,
 * elapsed and end times; log locations, including per-host remote log directories from the job
 * cache; a per-stage duration table; and a stage progress report chosen by the work option. An
 * unknown job id stops an active Automatic run instead.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.job;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.console.cmds.status.StatusUtils;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Mark;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Class to get job detail status
 *
 */
public class JobStatus implements IReport {
  private final Language lang;
  private final Settings settings;
  private final UpgLogger logger;
  private final int jobId;

  /**
   * The job id text is parsed at construction, so a non-numeric id throws NumberFormatException
   * before any report is built.
   */
  public JobStatus(Settings settings, UpgLogger logger, String jobId) {
    this.lang = Language.getInstance();
    this.settings = settings;
    this.logger = logger;
    this.jobId = Integer.parseInt(jobId);
  }

  private void assembleDetails(StringBuilder sb, Job job, UpgradeConfig uc) {
    try {
      DateTimeFormatter formatter = DateTimeFormatter
          .ofPattern("yy/MM/dd HH:mm:ss");
      String startTime = job.getStartTime().format(formatter);
      // Elapsed minutes always run from start to now, even when the job has an end time; a job
      // that started 90 minutes ago reports 90 whether or not it has ended.
      long minutes = job.getStartTime()
          .until(LocalDateTime.now(), ChronoUnit.MINUTES);
      String endTime;
      if (job.getEndTime() == null) {
        endTime = "N/A";
      } else {
        endTime = job.getEndTime().format(formatter);
      }

      sb.append(lang.txt("CSJS_M2", jobId,
              uc.getSID(), startTime, minutes, endTime));
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
    }
  }

  private void assembleLogs(StringBuilder sb, Job job, UpgradeConfig uc) {
    // The job directory path must not be null; its parent directory is printed as the first log
    // location.
    File file = new File(Objects.requireNonNull(uc.path(Directories.JOB_DIRECTORY.name())));
    String stageLogs = StatusUtils.stageLogDirectory(job.getStage(), uc);
    StringBuilder remoteDirs = new StringBuilder();

    // Each cached host adds "host|dir,", and the trailing comma is dropped afterwards: hosts h1
    // with /l1 and h2 with /l2 give "h1|/l1,h2|/l2". Without cached metadata the remote part is an
    // empty string.
    Optional<List<HostMeta>> opcMeta = job.getFromCache(ContextValues.all_hosts_meta_info);
    if (opcMeta.isPresent()) {
      List<HostMeta> metas = opcMeta.get();

      for (HostMeta meta : metas) {
        String key = String.format("%s|%s,", meta.getHostname(), meta.getAuLogsDir());
        remoteDirs.append(key);
      }

      // The guard keeps deleteCharAt from running on an empty list of hosts.
      if (remoteDirs.length() > 0) {
        remoteDirs.deleteCharAt(remoteDirs.length() - 1);
      }
    }

    String text = lang.txt("JOB_STATUS_LOGS_LOC",
            file.getParentFile().getAbsolutePath(),
            uc.path(Directories.JOB_DIRECTORY.name()),
            stageLogs,
            uc.path(Directories.TEMP_DIR.name()),
            remoteDirs.toString());

    sb.append(Constants.NEW_LINE).append(Constants.NEW_LINE)
            .append(text)
            .append(Constants.NEW_LINE);
  }

  private void assembleStages(StringBuilder sb, Job job) {
    String stages = stageProgress(job);
    sb.append(Constants.NEW_LINE).append(lang.txt("CSJS_M3"))
        .append(Constants.NEW_LINE).append(stages);
  }

  private String stageProgress(Job job) {
    // A job with no registered definition throws IllegalStateException. DISPATCH is filtered out,
    // so it never appears in the table.
    AutoUpgDefinition jobDefinition = (AutoUpgDefinition) JobDefinitions.getInstance()
        .getJobDefinition(job).orElseThrow(IllegalStateException::new);
    List<Stage> allStages = jobDefinition.getStages().stream()
        .filter(stage1 -> stage1 != Stage.DISPATCH)
        .collect(Collectors.toList());
    StringBuilder summary = new StringBuilder();
    for (Mark mark : job.getMarks()) {
      // Every mark removes its stage before the start check, so after the loop allStages holds
      // only stages with no mark. A mark without a start is therefore printed nowhere.
      allStages.remove(mark.getStage());
      Optional<LocalDateTime> startTime = mark.getStart();
      Optional<LocalDateTime> endTime = mark.getEnd();
      if (!startTime.isPresent()) {
        // Invalid start, skip printing
        continue;
      }
      // Valid start
      if (endTime.isPresent()) {
        long delta = startTime.get().until(endTime.get(), ChronoUnit.MINUTES);
        String fraction;
        // Minutes are truncated: 10:00:00 to 10:00:45 gives 0 and prints "<1 min", while 10:00:00
        // to 10:12:30 prints "12 min".
        if (delta < 1) {
          // If the stage is finished way too fast (say converting container
          // database and remove non-cdb), the delta is 0 and DO NOT want to
          // show users "0 min".
          fraction = "<1 min";
        } else {
          fraction = delta + " min";
        }
        // The stage name is left-justified in 16 columns after a tab, so durations line up in one
        // column.
        summary.append(String.format("\t%-16s %s", mark.getStage().name(),
            fraction));
      } else {
        // A stage with no end is still running; it shows an approximate time so far with "~",
        // followed by the job's current status.
        long delta = startTime.get().until(LocalDateTime.now(),
            ChronoUnit.MINUTES);
        summary.append(String.format("\t%-16s ~%d min (%s)",
            mark.getStage().name(), delta, job.getStatus().name()));
      }
      summary.append(Constants.NEW_LINE);
    }

    // Stages left in allStages have no mark and are listed by name only, after all marked stages.
    for (Stage stage : allStages) {
      // Never started
      summary.append(String.format("\t%-16s", stage.name()));
      summary.append(Constants.NEW_LINE);
    }
    return summary.toString();
  }

  private void assembleStageProgress(StringBuilder sb, UpgradeConfig uc,
      Job job) {
    IReport stageProgress;
    // Only the proactiveFixups work option uses FxStageProgressReport; every other option uses
    // StageProgressReport.
    if (uc.getWorkOption() == WorkOption.proactiveFixups) {
      stageProgress = new FxStageProgressReport(uc, job, logger);
    } else {
      stageProgress = new StageProgressReport(uc, job, logger);
    }
    sb.append(stageProgress.report());
  }

  @Override
  public String report() {
    if (!AutoUpgMain.jobsTable.containsKey(jobId)) {
      if (Automatic.getInstance().isActive()) {
        // There is a running objective, we may not be able to check if
        // DISPATCH stage is complete or not
        Automatic.getInstance().setStatusReady(false);
        Automatic.getInstance().stopNow(); // Don't enqueue any job
      }
      return lang.txt("CSJS_M1", jobId);
    }
    Job job = AutoUpgMain.jobsTable.get(jobId);
    UpgradeConfig uc = settings.findUpgradeConfigFromSID(job.getOracleSid());

    // Assemble result
    StringBuilder sb = new StringBuilder();
    // The sections are appended in this order, so the text always reads header, logs, stage table,
    // then progress.
    assembleDetails(sb, job, uc);
    assembleLogs(sb, job, uc);
    assembleStages(sb, job);
    assembleStageProgress(sb, uc, job);
    // Return result
    return sb.toString();
  }
}
