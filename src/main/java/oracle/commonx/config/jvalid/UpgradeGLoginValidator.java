/*
 * Narrows the inherited glogin check for upgrade configurations. It never applies in CREATE_HOME
 * mode or when the configuration asks to create an Oracle home; otherwise the parent decides.
 */
package oracle.commonx.config.jvalid;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UpgradeGLoginValidator extends GLoginValidator<UpgradeConfig> {
  public UpgradeGLoginValidator(final UpgLogger logger) {
    super(logger);
  }

  @Override
  public boolean appliesTo(final UpgradeConfig uc, final DeployMode depMode) {
    if (depMode == DeployMode.CREATE_HOME) {
      return false;
    }
    if (uc.isCreateOracleHome()) {
      return false;
    }
    return super.appliesTo(uc, depMode);
  }
}
