/*
 * Restore step that builds an AutoUpgrade from this job's config, logger and id and runs its
 * database upgrade, after setting the step's progress message to the localized RUNNING text.
 */
package oracle.upgrade.autoupgrade.utils.rollback.actions;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DatapatchRollback extends BackBone implements RestoreStep {

  protected final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  /**
   * Kept beside the id given to super because the AutoUpgrade constructor needs it.
   */
  private final int jobId;

  public DatapatchRollback(int jobId, UpgradeConfig uc, UpgLogger logger) {
    super(jobId);
    this.uc = uc;
    this.logger = logger;
    this.jobId = jobId;
  }


  @Override
  public void runStep() throws AutoUpgException {
    logger.info("START");
    AutoUpgrade autoUpgrade = new AutoUpgrade(uc, logger, jobId);
    updateMessage(lang.txt("RUNNING"));
    // Any AutoUpgException propagates to the caller unchanged, and in that case END is not logged.
    autoUpgrade.runDBUpgrade();
    logger.info("END");
  }
}
