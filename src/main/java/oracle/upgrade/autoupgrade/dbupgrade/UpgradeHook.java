/*
 * Thread that, when run, logs an interruption of the upgrade, aborts the upgrade if the database
 * is open in upgrade mode, and marks the job's progress as failed with the three log locations as
 * the reason. Two flags let other code see whether the run has started and whether it has
 * finished.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogManager;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class to handle the Ctrl-C Handler for Upgrade. Abort the Upgrade/Cloning
 * cleanly
 */

public class UpgradeHook extends Thread {

  private final Language lang = Language.getInstance();

  private boolean isUpgradeHookRun = false;

  /**
   * Starts true, is false only while run() is in progress, and is set back to true in the finally
   * block.
   */
  private boolean isUpgradeHookDone = true;

  private final UpgLogger logger;

  private final Database database;

  private final String dispUserLog;

  private final String dispUpgradeLog;

  private final String dispCatctlLog;

  private final DbUpgrade dbUpgrade;

  public UpgradeHook(final UpgLogger logger, final Database database,
      final String dispUserLog, final String dispUpgradeLog,
      final String dispCatctlLog, final DbUpgrade dbUpgrade) {
    this.dbUpgrade = dbUpgrade;
    this.logger = logger;
    this.database = database;
    this.dispUserLog = dispUserLog;
    this.dispUpgradeLog = dispUpgradeLog;
    this.dispCatctlLog = dispCatctlLog;
  }

  @Override
  public void run() {
    this.logger.info(this.lang.entxt("START"));

    final UpgradeConfig uc = (UpgradeConfig) this.database.getExecuteSql().getConfig();

    this.logger.errorBoth("UPGRADE_CTRL_C", uc.getDbName());   

    this.isUpgradeHookRun = true;
    // Setting both flags before the abort lets callers tell "never ran" (false/true) from
    // "running" (true/false).
    this.isUpgradeHookDone = false;
    this.logger.info(this.lang.entxt("ABORT_SM4"));
    // The abort is attempted only when the database is open in upgrade mode; otherwise only the
    // progress status is updated.
    if (this.database.isDBOpenedUpgrade(false)) {
      this.logger.info(this.lang.entxt("ABORT_SM1"));
      this.dbUpgrade.abortDbUpgrade();
      this.logger.info(this.lang.entxt("ABORT_SM3"));
    }

    try {
      String cause = "";
      final String msg1 = uc.isRunRu() ? "PATCH_REASON" : "UPGRADE_REASON";
      final String arg1 = this.lang.txt("FAILED");
      final String arg2 = String.format("[%s][%s][%s]",
          this.dispUserLog, this.dispUpgradeLog, this.dispCatctlLog);
      final String reason = this.lang.txt(msg1, arg1, arg2);
      final String action = this.lang.txt("MANUAL");
      final String info = this.lang.txt("RETURN_ERROR");
      final boolean executionError = true;
      final String errorMessage = this.lang.txt("UPGRADE_CTRL_C", uc.getDbName());

      this.dbUpgrade.progress.updateProgressStatusError("", reason, action,
          info, true, errorMessage);
    } finally {
      this.isUpgradeHookDone = true;
    }
    this.logger.info(this.lang.entxt("END"));
    // Called after the final END log line, so no logging is expected from this hook afterwards.
    UpgLogManager.resetFinally();
  }

  public boolean getIsUpgradeHookRun() {
    return this.isUpgradeHookRun;
  }

  public boolean getIsUpgradeHookDone() {
    return this.isUpgradeHookDone;
  }
}
