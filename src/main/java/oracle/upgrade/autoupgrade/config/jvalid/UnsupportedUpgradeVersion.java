/*
 * Fails the setup when the pair of source and target versions is not supported. It delegates to
 * UpgradeUtilities.validateSupportedVersionForTheUpgradeScenario and turns each exception type it
 * catches into messages that start with the SID. Same-version PDB work and RU runs pass without
 * checking, and the rule does not apply to unplugRelocate or to upgrade and postfixups modes.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.commons.utils.errors.COM110;
import oracle.commons.utils.errors.COM116;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.utils.errors.UPG1606;
import oracle.upgrade.autoupgrade.utils.errors.UPG1607;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UnsupportedUpgradeVersion  implements Validable<UpgradeConfig>
{
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    private String message = null;
    private String messageEN = null;

    private UnsupportedUpgradeVersion(UpgLogger logger){
        this.logger = logger;
    }

    public static UnsupportedUpgradeVersion newInstance(UpgLogger logger){
        return new UnsupportedUpgradeVersion(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode)
    {
        // Excludes unplug-relocate work and any mode in which the upgrade or post-fixups has
        // already started.
        return uc.getWorkOption()!= WorkOption.unplugRelocate &&
                !depMode.isUpgradeOrPostFixups() &&
                depMode != DeployMode.UPGRADE;
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode)
    {

        // same-version PDB work and RU runs skip the version check
        if (uc.getWorkOption() == WorkOption.sameverpdb){
            return true;
        }

        if(uc.isRunRu()){
            return true;
        }

        try {
            logger.debug("validating compatible version");
            // A normal return from this call means the version pair is supported. Any of the four
            // exception types caught below turns the result into false.
            UpgradeUtilities.validateSupportedVersionForTheUpgradeScenario(uc, logger);
            return true;
        } catch (UPG1607 upg1607) { // Target version not supported
            // The SID and a space come before the localized text. For SID "db1", the message
            // becomes "db1 " followed by the UTL_8 text for the target version.
            message = uc.getSID() + " " + lang.txt("UTL_8", uc.getTargetVersion());
            messageEN = uc.getSID() + " " + lang.entxt("UTL_8", uc.getTargetVersion());
        } catch (UPG1606 upg1606) { // Upgrade from source to target not supported
            message = uc.getSID() + " " + lang.txt("UTL_9", uc.getSourceVersion(), uc.getTargetVersion());
            messageEN = uc.getSID() + " " + lang.entxt("UTL_9", uc.getSourceVersion(), uc.getTargetVersion());
        } catch (COM110 | COM116 e) {
            // For these common errors, getCustomCause(false) supplies the localized message and
            // getCustomCause(true) supplies the English one.
            message = uc.getSID() + " " + e.getCustomCause(false);
            messageEN = uc.getSID() + " " + e.getCustomCause(true);
        }
        // This line is reached only after one of the catch blocks has filled both messages.
        return false;
    }

    @Override
    public Optional<String> getBrokenRuleDetails()
    {
        return Optional.ofNullable(message);
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN()
    {
        return Optional.ofNullable(messageEN);
    }

    @Override
    public String validationSummary()
    {
        return lang.txt("UTL_10");
    }
}
