/*
 * Rejects deploying a non-CDB to a target of major version 20 or higher when no target CDB is
 * configured. It records the localized and English explanation in fields that the broken-rule
 * methods expose.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.commons.helpers.Utilities;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class NonCDBConversion implements Validable<UpgradeConfig> {

  private final UpgLogger logger;
  private String message;
  private String messageEN;

  private NonCDBConversion(UpgLogger logger) {
    this.logger = logger;
  }

  public static NonCDBConversion newInstance(UpgLogger logger) {
    return new NonCDBConversion(logger);
  }

  @Override
  public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
    return depMode.isDeploy();
  }

  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
    logger.debug("validating noncdb2cdb rules");
    // only non-CDB databases need a target CDB
    if (uc.isCdb()) {
      return true;
    }

    // Examples: 19 with sameverpdb returns true; 21 with target CDB "N/A" returns false; 19
    // without sameverpdb falls through to true.
    int targetVersion = Utilities.getMajorVersion(uc.getTargetVersion());

    // allow conversion to same target version
    if (targetVersion <= 19 && uc.getWorkOption() == WorkOption.sameverpdb) {
      return true;
    }

    // "N/A" is the marker for an unset target CDB; any named target CDB passes.
    if (targetVersion >= 20 && !uc.isCdb() && uc.getTargetCdb().equals("N/A")) {
      message = uc.getSID() + " " + Language.getInstance().txt("NCC_M1", uc.getSID());
      messageEN = uc.getSID() + " " + Language.getInstance().entxt("NCC_M1", uc.getSID());
      return false;
    }

    return true;
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    // Null until a failure is recorded, so a passing run yields an empty Optional.
    return Optional.ofNullable(message);
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.ofNullable(messageEN);
  }

  @Override
  public String validationSummary() {
    return Language.getInstance().txt("NCC_M2");
  }
}
