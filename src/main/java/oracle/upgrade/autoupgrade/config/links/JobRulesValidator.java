/*
 * Checks every upgrade configuration entry against a fixed set of setup rules and stops startup
 * with a ConfigurationError if any rule fails. It runs only on the first execution. It reads the
 * entries and the deploy mode from the Settings singleton, so SettingsMaker must have installed
 * that singleton first. Two reports grow side by side: a localized one with a summary per failure,
 * and an English one that holds only the details. Both reports go to the logger together, and the
 * localized one becomes the exception message.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Arrays;
import java.util.List;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.jvalid.ClusterConnectivity;
import oracle.upgrade.autoupgrade.config.jvalid.GLoginValidator;
import oracle.upgrade.autoupgrade.config.jvalid.MissingTemporaryTableSpace;
import oracle.upgrade.autoupgrade.config.jvalid.NonCDBConversion;
import oracle.upgrade.autoupgrade.config.jvalid.NonClusterIntoCluster;
import oracle.upgrade.autoupgrade.config.jvalid.Noncdb2PDBUpgMode;
import oracle.commonx.config.jvalid.OpenDbInRightState;
import oracle.upgrade.autoupgrade.config.jvalid.OracleHomeSameOwner;
import oracle.commonx.config.jvalid.PDBsAreOpenInRightState;
import oracle.commonx.config.jvalid.PendingPlugInViolationsInSourceDB;
import oracle.upgrade.autoupgrade.config.jvalid.RACInstancesRunning;
import oracle.upgrade.autoupgrade.config.jvalid.RemoveRefreshablePdbs;
import oracle.upgrade.autoupgrade.config.jvalid.TDEKeyCheck;
import oracle.upgrade.autoupgrade.config.jvalid.TargetCDBAvailability;
import oracle.upgrade.autoupgrade.config.jvalid.UnsupportedUpgradeVersion;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.config.jvalid.WindowsServiceAvailability;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class JobRulesValidator extends CLILink {
    @Override
    public void process(SettingsGear gear) {
        // Settings.getInstance returns whatever SettingsMaker stored with Settings.setInstance, so
        // the chain must run SettingsMaker before this link.
        Settings settings = Settings.getInstance();
        UpgLogger logger = gear.getLogger();
        StringBuilder reportFindings = new StringBuilder();
        StringBuilder reportFindingsEN = new StringBuilder();
        Language lang = Language.getInstance();
        // On later executions the checks were already passed, so the link only logs the skip and
        // hands the gear on.
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        // The list is built once, and the same rule objects are checked against each entry in
        // turn.
        List<Validable> validations = getValidations(gear);
        for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
            for (Validable rule : validations) {
                // A rule that does not apply to this entry and deploy mode adds nothing to either
                // report.
                if (!rule.appliesTo(uc, settings.getDepMode())) {
                    continue;
                }
                if (rule.isValidSetup(uc, settings.getDepMode())) {
                    continue;
                }
                // Each failure adds "*", its summary and a newline, then the optional details,
                // then a blank line. The English report receives only the English details, with no
                // summary.
                reportFindings.append("*").append(rule.validationSummary()).append(Constants.NEW_LINE);
                rule.getBrokenRuleDetails().ifPresent(reportFindings::append);
                rule.getBrokenRuleDetailsEN().ifPresent(reportFindingsEN::append);
                reportFindings.append(Constants.NEW_LINE);
                // The break leaves only the inner loop, so the remaining rules are skipped for
                // this entry but the next entry is still checked from the first rule.
                if (rule.stopProcessing()) {
                    break;
                }
            }
        }
        // Every failure appends at least "*" to the localized report, so a non-empty report means
        // at least one rule failed. The English report can still be empty.
        if (reportFindings.length() > 0) {
            logger.error(reportFindingsEN.toString(), reportFindings.toString());
            // The message is laid out as a newline, the JRV_M1 heading, a blank line and then the
            // findings.
            String message = Constants.NEW_LINE + lang.txt("JRV_M1") + Constants.NEW_LINE + Constants.NEW_LINE + reportFindings.toString();
            throw new ConfigurationError(message);
        }
    }

    /**
     * Builds new rule instances on each call and returns them in a fixed-size list. The list order
     * is the order in which process checks the rules, so it decides which rules a stopProcessing
     * break skips. Some rules take the deploy mode from gear here, while process passes
     * settings.getDepMode() to appliesTo and isValidSetup.
     */
    public static List<Validable> getValidations(SettingsGear gear) {
        DeployMode depMode = gear.getDeployMode();
        UpgLogger logger = gear.getLogger();
        return Arrays.asList(
                OracleHomeSameOwner.newInstance(logger),
                Noncdb2PDBUpgMode.newInstance(),
                UnsupportedUpgradeVersion.newInstance(logger),
                NonCDBConversion.newInstance(logger),
                GLoginValidator.newInstance(logger),
                TargetCDBAvailability.newInstance(gear),
                WindowsServiceAvailability.newInstance(logger),
                RACInstancesRunning.newInstance(logger, depMode),
                ClusterConnectivity.newInstance(logger),
                TDEKeyCheck.newInstance(logger),
                OpenDbInRightState.newInstance(logger, depMode),
                RemoveRefreshablePdbs.newInstance(logger),
                PDBsAreOpenInRightState.newInstance(logger, depMode),
                PendingPlugInViolationsInSourceDB.newInstance(logger, gear.isFollower()),
                MissingTemporaryTableSpace.newInstance(logger),
                NonClusterIntoCluster.newInstance(logger)
        );
    }
}
