/*
 * Ensures that in UPGRADE mode only the normal or noncdb2pdb work options are accepted.
 * Distributed upgrades and PDB-upgrade work options are excluded up front.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Check that in upgrade mode the workOption is either normal or noncdb2pdb
 */
public class Noncdb2PDBUpgMode implements Validable<UpgradeConfig> {

  private String message;
  private String messageEN;

  private Noncdb2PDBUpgMode() {
    // Null messages make both broken-rule methods return empty until a failure.
    message = null;
    messageEN = null;
  }

  public static Noncdb2PDBUpgMode newInstance() {
    return new Noncdb2PDBUpgMode();
  }

  @Override
  public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
      // Checked first, so distributed upgrades are excluded whatever the deploy mode.
      if(UpgradeUtilities.isDistributedUpgrade(uc)){
        return false;
      }
      return depMode.equals(DeployMode.UPGRADE) && !uc.getWorkOption().isPdbUpgrade();
  }

  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
    WorkOption workOption = uc.getWorkOption();
    // For example, sameverpdb in UPGRADE mode fails, with the message prefixed by the SID.
    if (workOption != WorkOption.normal && workOption != WorkOption.noncdb2pdb) {
      message = uc.getSID() + " " + Language.getInstance().txt("N2P_M1");
      messageEN = uc.getSID() + " " + Language.getInstance().entxt("N2P_M1");
      return false;
    }
    return true;
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    return Optional.ofNullable(message);
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.ofNullable(messageEN);
  }

  @Override
  public String validationSummary() {
    return Language.getInstance().txt("TCA_M5");
  }
}
