/*
 * Specializes the generic Grp for upgrade jobs by fixing its type arguments to Stage,
 * ContextValues and UpgradeJob, and sends failures raised while creating the group to
 * ProgressManager as AutoUpgException.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UpgradeGrp extends Grp<Stage, ContextValues, UpgradeJob> {

  public UpgradeGrp(UpgradeConfig uc, UpgLogger logger, UpgradeJob job, boolean useSource) {
    // The superclass takes the job before the logger, so the order differs from this constructor's
    // parameters.
    super(uc, job, logger, useSource);
  }

  @Override
  protected void processAuException(CommonException e, String message) {
    // An AutoUpgException is reused as is; any other CommonException is converted first.
    AutoUpgException auException =
        e instanceof AutoUpgException ?
            (AutoUpgException) e :
            AutoUpgException.convertToUpgrade(e);
    ProgressManager.processAuException(this, logger, auException, lang.entxt("CANNOT_CREATE_GRP_ERROR"));
  }

}
