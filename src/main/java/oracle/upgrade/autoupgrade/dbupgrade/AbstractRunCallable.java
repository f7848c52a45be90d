package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Common class for upgrade runner classes.
 */
public abstract class AbstractRunCallable extends BackBone implements Callable<Integer> {

  protected final Language lang = Language.getInstance();
  /**
   * Upper bound in milliseconds for joining the abort thread. The interrupt wakes its 5-second
   * sleep, so the join normally returns well before this.
   */
  private static final long MAX_JOIN_SLEEP = 20000L;

  protected final UpgradeConfig upgCfg;
  protected final List<String> runCommand;
  protected final String logFileName;
  protected final String formattedDate;
  protected final UpgLogger logger;
  protected final String containerName;
  protected final CheckForErrors checkForErrors;
  protected final String catctlAbortFile;
  protected final DbUpgUtils dbUpgUtils;
  protected final int jobId;
  protected final String keystoreAlias;

  AbstractRunCallable(UpgradeJob job, UpgradeConfig upgCfg, List<String> runCommand,
      String logFileName, String formattedDate, final UpgLogger logger,
      String containerName, CheckForErrors checkForErrors, String catctlAbortFile,
      DbUpgUtils dbUpgUtils, final String keystoreAlias) {
    super(job.getJobId());
    jobId = job.getJobId();
    this.upgCfg = upgCfg;
    this.runCommand = runCommand;
    this.logFileName = logFileName;
    this.formattedDate = formattedDate;
    this.logger = logger;
    this.containerName = containerName;
    this.checkForErrors = checkForErrors;
    this.catctlAbortFile = catctlAbortFile;
    this.dbUpgUtils = dbUpgUtils;
    this.keystoreAlias = keystoreAlias;
  }

  /**
   * Method to be used inside 'call' method to run upgrades on single or root containers.
   * 
   **/
  protected abstract int upgCallAction();

  /**
   * Track the thread ids we are running Catctl on for better abort management.
   * 
   * @param syncClass The Class needed for synchronization
   * @param threadName The name for the current thread
   */
  protected void syncUpgThread(Class<?> syncClass, String threadName) {
    logger.info(lang.entxt("START"));
    Thread.currentThread().setName(threadName);
    // The read-append-write on the context is guarded by the class object, so runners
    // synchronizing on the same class do not lose each other's ids. Each id is followed by "@",
    // for example "17@" and then "17@23@".
    synchronized (syncClass) {
      // With no prior entry, the list starts from an empty string.
      String currentContextValue = getJobContext(ContextValues.catctl_threads).orElse("");

      addJobContext(ContextValues.catctl_threads, String.format("%s%s",
          currentContextValue, Thread.currentThread().getId()) + "@");
    }
    logger.info(lang.entxt("STOP"));
  }

  /**
   * Setup catctl/autoupg log file name.
   * 
   * <p>autoupgrade53002-nondb_C001.log
   * <p>autoupgrade52072-nondb_CDB$ROOT.log
   * 
   * @return auto upg log name to use.
   */
  protected String setUpgLogName() {
    return setUpgLogName("");
  }

  /**
   * Setup catctl/autoupg log file name.
   * 
   * <p>autoupgrade53002-nondb_C001.log
   * <p>autoupgrade52072-nondb_CDB$ROOT.log
   * 
   * @param prefix The prefix for the log
   * @return auto upg log name to use.
   */
  protected String setUpgLogName(String prefix) {
    logger.info(lang.entxt("START"));
    String upgDir = upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name());
    // The database name is lowercased, and the prefix goes between the directory separator and
    // "autoupgrade".
    String logName = upgDir + Constants.FILE_SEP + prefix
        + "autoupgrade" + dbUpgUtils.getCatctlLogFile(containerName,
            upgCfg.getDbName().toLowerCase(), false, formattedDate) + ".log";
    logger.info(lang.entxt("STOP"));
    return logName;
  }

  /**
   * Start abort thread to perform Catctl abort, if file is created in any JVM.
   * 
   * @param executeProcess The manager for the multiple processes
   * @param threadName The name for the abort thread
   * @return The thread that will watch for an abort.
   */
  protected AbortCatctlThread startAbortThread(ExecuteProcess executeProcess,
      String threadName) {
    logger.info(lang.entxt("START"));
    AbortCatctlThread abortCatctlThread = new AbortCatctlThread(executeProcess, catctlAbortFile,
        threadName, logger);
    abortCatctlThread.start();
    logger.info(lang.entxt("STOP"));
    return abortCatctlThread;
  }

  /**
   * Stop abort thread in a graceful manner.
   * 
   * @param abortCatctlThread The thread we are stopping
   */
  protected void stopAbortThread(AbortCatctlThread abortCatctlThread) {
    logger.info(lang.entxt("START"));
    // Interrupt first, so the watchdog leaves its sleep without destroying processes. Then wait at
    // most 20 seconds; if the thread is still alive, this returns anyway.
    abortCatctlThread.stopExecuting();
    abortCatctlThread.join(MAX_JOIN_SLEEP);
    logger.info(lang.entxt("STOP"));
  }

  /**
   * Check autoupgradeLog for errors.
   *
   * @param autoUpgradeLog   The log to process
   * @param retStat The return status for the process
   * @return Should return the same number it was passed as 0 or negative. positive is error.
   */
  protected int checkAutoLogForErrors(String autoUpgradeLog, int retStat) {
    CheckForErrorsStatus retStatus = new CheckForErrorsStatus(retStat);
    logger.info(lang.entxt("START"));
    File file = new File(autoUpgradeLog);
    // Only a still-successful status triggers the scan. A nonzero status is returned unchanged,
    // and a missing log keeps 0.
    if (retStatus.getStatus() == 0 && file.exists()) {
      logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_FILE", autoUpgradeLog));
      retStatus = checkForErrors.checkFile(containerName, autoUpgradeLog);
      if (retStatus.getStatus() == 1) {
        // A null container name reports just the database name; otherwise the label is the
        // database name, a dash, and the container name.
        logger.errorBoth("UPGRADE_ERROR_FILE", autoUpgradeLog,
            containerName != null
              ? upgCfg.getDbName()  + "-" + containerName
              : upgCfg.getDbName());
      }
      logger.info(lang.entxt("END") + lang.entxt("CHECKING_FILE", autoUpgradeLog));
    }
    logger.info(lang.entxt("STOP"));
    return retStatus.getStatus();
  }

  /**
   * Check to see whether there is an 'abort' file present, in which case
   * an error status is returned.
   * 
   * @param retStat The return status for the process
   * @return Should return the same number it was passed as 0. positive is error.
   */
  protected int checkForAbortFile(int retStat) {
    int retStatus = retStat;
    logger.info(lang.entxt("START"));
    File file = new File(catctlAbortFile);
    // Only 0 is turned into 1; any other incoming status passes through.
    if (retStatus == 0 && file.exists()) {
      retStatus = 1;
    }
    logger.info(lang.entxt("STOP"));
    return retStatus;
  }

  /**
   * Run the upgrade command.
   *
   * @param executeProcess The manager for the processes to execute
   * @param autoUpgradeLog Log file to use.
   * @param keystoreAlias  The password alias for the keystore
   * @return 0 if the command was successful, 1 otherwise.
   */
  protected int ExecuteCommand(ExecuteProcess executeProcess,
      String autoUpgradeLog, String keystoreAlias) {
    logger.info(lang.entxt("START"));

    // Any unsuccessful process result collapses to 1, so the exact exit code is not kept.
    ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null,
        autoUpgradeLog, false, Collections.emptyList(), keystoreAlias);

    // Value 0 if process was successful, value 1 otherwise
    int retStat = pResult.wasSuccessful() ? 0 : 1;

    logger.info(lang.entxt("STOP"));
    return retStat;
  }

  /** 
   * Record upgrade run and call action.
   */
  @Override
  public Integer call() {
    logger.info(lang.entxt("START"));
    int retStat = 0;
    try {
      retStat = upgCallAction();
      logger.info(lang.entxt("STOP"));
      return retStat;
    } catch (Exception e) {
      logger.error(lang.entxt("EXCEPTION_ERROR"), e);
      // upgCallAction declares no checked exceptions, so only unchecked ones arrive here and the
      // rethrow needs no throws clause. STOP is not logged on this path.
      throw e;
    }
  }

}
