package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import oracle.commons.context.Version;
import oracle.commons.utils.errors.COM116;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AbstractNonCDBToPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AddTDEJobContext;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AppRootToPdb;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ExportRmanBackup;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ImportTDEKeys;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.NonCDBToPDBMeta;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.NonCDBToPDBSQL;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OpenKeyStore;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OratabEntryRemoval;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PostUpgradeWrap;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.RemoveRACFromSource;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ReuseASMDataFiles;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.UseKeyValidateOpen;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ValidateNewPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.WindowServices;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBProgressHelper;
import oracle.upgrade.autoupgrade.postupgrade.FinalRestart;
import oracle.upgrade.autoupgrade.postupgrade.SetPdbSpecificParameters;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3007;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the non-CDB to PDB (or unplug/plug) steps for every container as one flat task queue, and
 * can resume after a failure or an abort.
 */
public class NonCDBToPDB extends BackBone implements Stoppable {

  /** Language instance for handling the english text */
  private final Language lang = Language.getInstance();
  /** List of NonCDBToPDBProperties */
  private final List<NonCDBToPDBProperties> nonCDBToPDBPropertiesList = new ArrayList<>();
  /** copy of the uc for this NonCDBToPDB object */
  private final UpgradeConfig uc;
  /** Stage values Plugin or Unplug */
  private final Stage stage;
  /** Logger of the job */
  private final UpgLogger logger;
  /** Logger for stage */
  private final UpgLogger stageLogger;
  /** Task queue */
  private final Queue<AbstractNonCDBToPDB> taskQueue = new LinkedList<>();
  /** current task being executed */
  private AbstractNonCDBToPDB currentTask = null;
  /** object to write status to file */
  private final NonCDBProgressHelper stageNonCDBToPDBProgress;

  /**
   * Default constructor for Plugin
   * 
   * @param uc     the uc for the job
   * @param stage  the stage being executed
   * @param logger the logger of the job
   * @param jobId  the job id
   */
  public NonCDBToPDB(UpgradeConfig uc, Stage stage, UpgLogger logger, int jobId) throws COM116 {
    super(jobId);
    this.logger = logger;
    this.uc = uc;
    this.stage = stage;
    this.stageLogger = getStageLogger();
    // One properties object per container, all sharing the stage logger, so every container's
    // tasks write to the same stage log file.
    uc.getPdbList().forEach(c -> nonCDBToPDBPropertiesList.add(getNonCDBProperties(c, stageLogger)));
    stageNonCDBToPDBProgress = new NonCDBProgressHelper(getJob().getJobId());
    for (NonCDBToPDBProperties properties : nonCDBToPDBPropertiesList) {
      // Tasks are queued container by container, so all the work for one PDB finishes before the
      // next one starts.
      taskQueue.addAll(getTaskList(properties));
    }
  }

  /**
   * get the list of tasks
   * 
   * @param nonCDBToPDBProperties the NonCDBToPDBProperties for NonCDB to PDB
   *                              conversion
   * @return List of Task objects derived from AbstractNonCDBToPDB
   */
  private List<AbstractNonCDBToPDB> getTaskList(NonCDBToPDBProperties nonCDBToPDBProperties) throws COM116 {
    WorkOption workOption = uc.getWorkOption();
    List<AbstractNonCDBToPDB> taskList = new ArrayList<>();

    // A PDB upgrade only runs the SQL conversion and validation, and only for containers flagged
    // as needing conversion; other containers contribute no tasks.
    if (uc.getWorkOption().isPdbUpgrade()) {
      final boolean nonCdbToPdbRequired = uc.getPdbOptions(nonCDBToPDBProperties.getContainer()).isNonCdbToPdbRequired();
      if (!nonCdbToPdbRequired) {
        // Returning early skips the empty-list check further down, so a PDB upgrade with nothing
        // to convert is allowed.
        return Collections.emptyList();
      }
      taskList.add(new NonCDBToPDBSQL(nonCDBToPDBProperties));
      taskList.add(new ValidateNewPDB(nonCDBToPDBProperties));
      logger.info(lang.entxt("ORIGINAL_NCDB_TASKS", getClassList(taskList)));
      supportResume(taskList, nonCDBToPDBProperties);
      return taskList;
    } else if (workOption == WorkOption.unplugPlug) {
      taskList.add(new AppRootToPdb(nonCDBToPDBProperties));
      if (uc.isSkipTdeKeyImport()) {
        // If skip_tde_key_import=true then import the TDE keys here
        taskList.add(new ImportTDEKeys(nonCDBToPDBProperties, true, true));
      }

      return taskList;
    } else {
      // get CDB metadata first
      taskList.add(new NonCDBToPDBMeta(nonCDBToPDBProperties));
    }

    // When the plugin happens after the upgrade, the PDB still has to be described, checked and
    // created in the target CDB. When it happens before, only the target-CDB tasks below run.
    if (!(workOption.pluginBeforeUpgrade())) {
      if (uc.isExportRmanBackup()) {
        // The RMAN backup export is added only when the source version is 12.2 or later.
        if (UpgradeUtilities.cmpVersions(uc.getSourceVersion(), Version.V122) >= 0) {
          taskList.add(new ExportRmanBackup(nonCDBToPDBProperties));
        }
      }
      taskList.addAll(Arrays.asList(new QuickPluginCompatibility(nonCDBToPDBProperties),
          // add the TDE information to the job context
          new AddTDEJobContext(nonCDBToPDBProperties),
          // describe the pluggable database
          new PerformDescribe(nonCDBToPDBProperties, true),
          // reuse the ASM data files
          new ReuseASMDataFiles(nonCDBToPDBProperties),
          // check whether source database can be plugged as a database in target platform
          new CheckPluginCompatibility(nonCDBToPDBProperties),
          // Import Target TDE keystore information into the CDB that houses the PDB
          new ImportTDEKeys(nonCDBToPDBProperties, true),
          // create pluggable database
          new CreatePluggableDatabase(nonCDBToPDBProperties),
          // open the keystore of the target CDB
          new OpenKeyStore(nonCDBToPDBProperties, ExecutionEnv.SelectDB.TARGET_CDB)));
      // The oratab entry is removed only when the RAC removal option is set.
      if (uc.isRemoveRac()) {
        taskList.add(new OratabEntryRemoval(nonCDBToPDBProperties));
      }
    }

    // target CDB tasks
    taskList.add(new NonCDBToPDBSQL(nonCDBToPDBProperties));
    // restore target TDE keys
    taskList.add(new ImportTDEKeys(nonCDBToPDBProperties, false, true));
    // open the PDB and validate TDE restore
    taskList.add(new UseKeyValidateOpen(nonCDBToPDBProperties));

    if (!(workOption.pluginBeforeUpgrade())) {
      taskList.add(new PostUpgradeWrap(nonCDBToPDBProperties, new FinalRestart(uc, logger,
          getJob().getJobId())));
    }
    // validate the new PDB
    taskList.add(new ValidateNewPDB(nonCDBToPDBProperties));

    if (!(workOption.pluginBeforeUpgrade())) {
      // "N/A" means no add-after-upgrade parameter file was configured, so there are no
      // PDB-specific parameters to apply.
      if (!uc.getLocalAddAfterUpgradePFile().equalsIgnoreCase("N/A")) {
        taskList.add(new PostUpgradeWrap(nonCDBToPDBProperties, new SetPdbSpecificParameters(uc, logger, job)));
      }
    }

    // Add or remove services
    taskList.add(new WindowServices(nonCDBToPDBProperties));

    // The source is removed from srvctl only when it is registered there and RAC removal is
    // requested.
    if (uc.getRACInfo().isRegisteredOnSrvctl() && uc.isRemoveRac()) {
      taskList.add(new RemoveRACFromSource(nonCDBToPDBProperties));
    }

    if (!uc.isRemoveRac()) {
      logger.info(lang.entxt("NOT_REMOVE_RAC"));
    }

    logger.info(lang.entxt("ORIGINAL_NCDB_TASKS", getClassList(taskList)));

    final String lastTaskName = UpgradeUtilities.getClassName(taskList.get(taskList.size() - 1).getClass());
    // Resume pruning has to run before the empty check, because it can remove every task. A
    // container whose last task finished in an earlier attempt has none left, and that is no error.
    supportResume(taskList, nonCDBToPDBProperties);

    if (taskList.isEmpty() && !(getJobContext(nonCDBToPDBProperties.getTaskStatus()).equals(Optional.of(String.valueOf(0)))
        && getJobContext(nonCDBToPDBProperties.getTaskName()).equals(Optional.of(lastTaskName)))) {
      throw new COM116(lang.txt("NO_NCDB_TASKS"));
    }

    logger.info(lang.entxt("ACTUAL_NCDB_TASKS", getClassList(taskList)));

    return taskList;
  }

  /**
   * Drops the tasks that already ran in an earlier attempt, going by the last task name and status
   * stored in the job context under this container's keys. Order matters: every task before the
   * resume point is removed.
   */
  private void supportResume(List<AbstractNonCDBToPDB> taskList, NonCDBToPDBProperties nonCDBToPDBProperties) {
    final Optional<String> lastTask = getJobContext(nonCDBToPDBProperties.getTaskName());
    final Optional<String> lastStatus = getJobContext(nonCDBToPDBProperties.getTaskStatus());
    final String firstTask;
    final boolean inclusive;

    // These tasks run against the target CDB, after the PDB exists, so a task that failed there is
    // retried itself rather than rerunning from the start.
    final boolean hasReachedNonCdbExecution = lastTask.isPresent() &&
        (lastTask.get().equals(UpgradeUtilities.getClassName(NonCDBToPDBSQL.class)) ||
            lastTask.get().equals(UpgradeUtilities.getClassName(ImportTDEKeys.class)) ||
            lastTask.get().equals(UpgradeUtilities.getClassName(PostUpgradeWrap.class)) ||
            lastTask.get().equals(UpgradeUtilities.getClassName(ValidateNewPDB.class)) ||
            lastTask.get().equals(UpgradeUtilities.getClassName(WindowServices.class)));

    // Status "0" means the recorded task finished, so it is removed as well. If no task was
    // recorded, firstTask is null and nothing is pruned.
    if (lastStatus.isPresent() && lastStatus.get().equals(String.valueOf(0))) {
      // Task finished sucessfully so start from the next one
      firstTask = lastTask.orElse(null);
      inclusive = false;
    } else if (lastTask.isPresent() && hasReachedNonCdbExecution) {
      firstTask = lastTask.get();
      inclusive = true;
    } else {
      // For a PDB upgrade with no finished or target-side task, everything is rerun.
      if (uc.getWorkOption().isPdbUpgrade()) {
        return;
      }

      final File xml = new File(nonCDBToPDBProperties.getXmlDescFullPath());

      // Without the describe XML, the earlier steps have to be repeated from the start. A failed
      // compatibility check also restarts everything, so the describe is regenerated.
      if (xml.exists()) {
        if (lastTask.isPresent() && lastTask.get()
            .equals(UpgradeUtilities.getClassName(CheckPluginCompatibility.class))) {
          firstTask = null;
        } else {
          firstTask = lastTask.orElse(null);
        }
      } else {
        firstTask = null;
      }

      inclusive = true;
    }

    boolean startOver = firstTask == null;
    if (startOver) {
      return;
    }

    // Start from the specified task
    Iterator<AbstractNonCDBToPDB> i = taskList.iterator();
    while (i.hasNext()) {
      AbstractNonCDBToPDB task = i.next();

      // Matching is by simple class name, so the first task of that class is the resume point. For
      // example, with ImportTDEKeys queued twice, resuming always lands on the first one. If no
      // task matches, the whole list is emptied.
      if (!UpgradeUtilities.getClassName(task.getClass()).equals(firstTask)) {
        i.remove();
      } else {
        if (!inclusive) {
          i.remove();
        }
        break;
      }
    }
  }

  /**
   * Execute the tasks for NonCDBToPDB
   * 
   * @throws CommonException when there is an error in the task
   */
  public void executeNonCDBToPDB() throws CommonException {
    // The status is reset to 0% and the progress is marked as started before any task runs.
    stageNonCDBToPDBProgress.update(0, "");
    progress.updateProgressPercentage(1);
    try {
      final long totalTasks = taskQueue.size();
      // A task is peeked at, not polled, and is removed only after action() succeeds. That way a
      // failed task stays at the head of the queue and stays recorded in the job context for
      // resume.
      while ((currentTask = taskQueue.peek()) != null) {
        final NonCDBToPDBProperties nonCDBToPDBProperties = currentTask.getNonCDBToPDBProperties();

        // An abort is checked between tasks, so a running task finishes or stops by itself first.
        if (nonCDBToPDBProperties.isAbortInitiated()) {
          // somebody has initiated abort
          UPG3007 upg3007 = new UPG3007();
          upg3007.setStatusErrorMsg(upg3007.getCustomCause(false));
          throw upg3007;
        }
        final String taskName = UpgradeUtilities.getClassName(currentTask.getClass());

        addJobContext(nonCDBToPDBProperties.getTaskName(), taskName);
        // The task is marked as started (1) before it runs, so a crash leaves a "not finished"
        // marker for supportResume.
        addJobContext(nonCDBToPDBProperties.getTaskStatus(), String.valueOf(1));

        logger.info(lang.entxt("STARTING_TASK", taskName));
        // execute action here
        currentTask.action();
        logger.info(lang.entxt("ENDING_TASK", taskName));
        // Percent done counts the current task as still queued, so it lags by one. For example,
        // with 4 tasks, finishing the first reports (4-4)*100/4 = 0, and the last reports 75.
        // totalTasks is never 0 here, because the loop does not run when the queue is empty.
        progress.updateProgressPercentage((int) (((totalTasks - taskQueue.size()) * 100) / totalTasks));
        progress.addProgressEvent(CommonProgressStatus.FINISHED, taskName);

        stageNonCDBToPDBProgress.update((int) (((totalTasks - taskQueue.size()) * 100) / totalTasks), "");
        taskQueue.remove();

        // Status 0 marks the task as finished, so a resume starts after it.
        addJobContext(nonCDBToPDBProperties.getTaskStatus(), String.valueOf(0));
      }
    } catch (AutoUpgException aex) {
      stageNonCDBToPDBProgress.writeStatusError(aex);
      progress.addProgressEvent(CommonProgressStatus.ERROR, aex.getMessage());
      throw aex;
    } finally {
      stageLogger.stopStageLogger();
      // Clearing currentTask releases stopNow(), which waits for it to become null.
      currentTask = null;
    }

    // The resume keys are cleared only after every task succeeds; a failure keeps them for the
    // next run.
    nonCDBToPDBPropertiesList.forEach(properties -> {
      removeJobContext(properties.getTaskName());
      removeJobContext(properties.getTaskStatus());
    });

    stageNonCDBToPDBProgress.writeStatusSuccess();
  }

  /**
   * Instantiate a builder for NonCDBToPDBProperties
   * 
   * @param container   container
   * @param stageLogger logger for the stage
   * @return NonCDBToPDBProperties object
   */
  private NonCDBToPDBProperties getNonCDBProperties(Container container, UpgLogger stageLogger) {
    return new NonCDBToPDBProperties.NonCDBBuilder().job(getJob().getJobId())
        .logger(stageLogger).uc(uc).container(container).stage(stage).build();
  }

  private UpgLogger getStageLogger() {
    // The log file name depends on the stage: "noncdb_to_pdb" for NONCDBTOPDB, and "unplug" for
    // any other stage.
    final String lName = (stage == Stage.NONCDBTOPDB ? "noncdb_to_pdb" : "unplug") + "_" + uc.getDbName() + ".log";

    return new UpgLoggerBuilder(uc.path(stage.getDirectory().name()))
        .newAppender(lName.toLowerCase())
        .shareLocalLoggers(logger)
        .shareIncidentLoggers(logger)
        .debug(logger.isDebug())
        .create();
  }

  /**
   * Concatenate the class names in taskList
   * 
   * @param taskList -- List of Tasks
   * @return comma separated class name list
   */
  private String getClassList(List<AbstractNonCDBToPDB> taskList) {
    final StringBuilder sb = new StringBuilder();
    for (AbstractNonCDBToPDB task : taskList) {
      sb.append(UpgradeUtilities.getClassName(task.getClass())).append(",");
    }

    // This strips the trailing comma. An empty list gives "".
    return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
  }

  @Override
  public void stopNow() {
    // Every container is flagged first, so the execute loop throws UPG3007 before starting another
    // task.
    nonCDBToPDBPropertiesList.forEach(NonCDBToPDBProperties::setAbortInitiated);
    if (currentTask != null) {
      currentTask.stopNow();
      try {
        // Polls every 2 seconds until executeNonCDBToPDB clears currentTask in its finally block.
        // Without an interrupt, the wait has no upper bound.
        while (currentTask != null) {
          TimeUnit.SECONDS.sleep(2);
        }
      } catch (InterruptedException ie) {
        // interrupted while waiting, stop waiting
      }
    }
  }
}
