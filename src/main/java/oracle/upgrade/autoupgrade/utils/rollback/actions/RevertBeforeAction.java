/*
 * Restore step that hands the job's config, job and logger to ExecuteRevertAction to revert the
 * before-action, naming it by the BEFORE_ACTION_CALLED entry of RollBackList.
 */
package oracle.upgrade.autoupgrade.utils.rollback.actions;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rollback.ExecuteRevertAction;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class RevertBeforeAction extends BackBone implements RestoreStep {

  private final UpgradeConfig uc;
  private final UpgLogger logger;

  public RevertBeforeAction(int jobId, UpgradeConfig uc, UpgLogger logger) {
    super(jobId);
    this.uc = uc;
    this.logger = logger;
  }

  @Override
  public void runStep() {
    // The job comes from BackBone's getJob, and the enum constant is passed as its name string.
    ExecuteRevertAction.runRevertBeforeAction(uc, getJob(), RollBackList.BEFORE_ACTION_CALLED.name(), logger);
  }
}
