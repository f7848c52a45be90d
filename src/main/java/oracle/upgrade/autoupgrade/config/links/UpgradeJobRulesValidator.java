/*
 * Supplies the upgrade utility's job rules to JobRulesValidator, which receives its settings
 * through UpgradeSettings.getInstance. The settings must therefore be created and set, for example
 * with the builder's createAndSet, before the validator uses them; otherwise getInstance throws
 * IllegalStateException. getValidations builds all sixteen rules again on each call, from the
 * gear's deploy mode and logger, so no rule object carries state such as failure messages from one
 * call to the next.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Arrays;
import java.util.List;

import oracle.commonx.config.jvalid.OpenDbInRightState;
import oracle.commonx.config.jvalid.PDBsAreOpenInRightState;
import oracle.commonx.config.jvalid.PendingPlugInViolationsInSourceDB;
import oracle.commonx.config.jvalid.RmanCatalogUser;
import oracle.commonx.config.jvalid.UpgradeGLoginValidator;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.config.jvalid.WindowsServiceAvailability;
import oracle.commonx.config.links.JobRulesValidator;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.jvalid.ClusterConnectivity;
import oracle.upgrade.autoupgrade.config.jvalid.NonCDBConversion;
import oracle.upgrade.autoupgrade.config.jvalid.NonClusterIntoCluster;
import oracle.upgrade.autoupgrade.config.jvalid.Noncdb2PDBUpgMode;
import oracle.upgrade.autoupgrade.config.jvalid.OracleHomeSameOwner;
import oracle.upgrade.autoupgrade.config.jvalid.RACInstancesRunning;
import oracle.upgrade.autoupgrade.config.jvalid.RemoveRefreshablePdbs;
import oracle.upgrade.autoupgrade.config.jvalid.TDEKeyCheck;
import oracle.upgrade.autoupgrade.config.jvalid.TargetCDBAvailability;
import oracle.upgrade.autoupgrade.config.jvalid.UnsupportedUpgradeVersion;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The job rules of the upgrade utility.
 */
public final class UpgradeJobRulesValidator extends JobRulesValidator<UpgradeConfig, UpgradeSettingsGear> {

    public UpgradeJobRulesValidator() {
        // The method reference defers reading the settings until the base class calls it, so the
        // validator may be constructed before the settings are set.
        super(UpgradeSettings::getInstance);
    }

    @Override
    protected List<Validable<UpgradeConfig>> getValidations(final UpgradeSettingsGear gear) {
        // Some rules depend on the deploy mode: RACInstancesRunning, OpenDbInRightState and
        // PDBsAreOpenInRightState receive it, while PendingPlugInViolationsInSourceDB receives
        // whether this run is a follower.
        final DeployMode depMode = gear.getDeployMode();
        final UpgLogger logger = gear.getLogger();
        // Arrays.asList gives a fixed-size list, so a caller cannot add or remove rules in it.
        return Arrays.asList(
                OracleHomeSameOwner.newInstance(logger),
                Noncdb2PDBUpgMode.newInstance(),
                UnsupportedUpgradeVersion.newInstance(logger),
                NonCDBConversion.newInstance(logger),
                new UpgradeGLoginValidator(logger),
                TargetCDBAvailability.newInstance(gear),
                WindowsServiceAvailability.newInstance(logger),
                RACInstancesRunning.newInstance(logger, depMode),
                ClusterConnectivity.newInstance(logger),
                TDEKeyCheck.newInstance(logger),
                OpenDbInRightState.newInstance(logger, depMode),
                RemoveRefreshablePdbs.newInstance(logger),
                PDBsAreOpenInRightState.newInstance(logger, depMode),
                PendingPlugInViolationsInSourceDB.newInstance(logger, gear.isFollower()),
                NonClusterIntoCluster.newInstance(logger),
                RmanCatalogUser.newInstance(logger));
    }
}
