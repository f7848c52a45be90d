/*
 * Builds the upgrade-mode definition. The order is the DISPATCH hook, SETUP, a SETUP hook that
 * prepares Windows work and PFILEs, DBUPGRADE, PDBSUPG, the post-upgrade stages and a restart hook
 * whose stage follows uc.isCdb(). No PRECHECKS, PREFIXUPS or DRAIN stage is listed.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import java.io.IOException;

import oracle.commons.context.Constants;
import oracle.commons.helpers.StageUtilities;
import oracle.commons.utils.errors.COM130;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.DispatcherAction;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Job of the upgrade mode: the upgrade of a database already started in the target home.
 */
public class Upgrade extends JobDefinitionCreator {

    public Upgrade(final UpgradeConfig uc, final UpgradeJob job, final UpgLogger logger) {
        super(uc, job, logger);
    }

    /**
     * For a CDB the restart hook is attached to PDBSUPG, and for a non-CDB to DBUPGRADE, the same
     * choice NormalDeploy makes.
     */
    @Override
    public AutoUpgDefinition getDefinition() {
        // The lambda and both method references all capture this single DispatcherAction.
        final DispatcherAction action = dispatcherAction();
        return new JobBuilder(this, logger)
                .addGenericMethod(Stage.DISPATCH, action::windowServicesForDeploy, true)
                .addAutoUpgradeStage(Stage.SETUP)
                .addGenericMethod(Stage.SETUP, () -> {
                    // windowsPreviousWork() runs only when Constants.IS_WINDOWS is true; on other
                    // platforms the hook goes straight to generating the PFILEs.
                    if (Constants.IS_WINDOWS) {
                        action.windowsPreviousWork();
                    }
                    // no pre checks write the PFILEs in this mode: they come from the database as it runs
                    try {
                        StageUtilities.generatePFiles(uc, logger);
                    } catch (final IOException e) {
                        // An IOException from generatePFiles is rethrown wrapped in COM130, so the
                        // SETUP hook fails instead of letting later stages run without their
                        // PFILEs.
                        throw new COM130(e);
                    }
                }, false)
                .addAutoUpgradeStage(Stage.DBUPGRADE)
                .addAutoUpgradeStage(Stage.PDBSUPG)
                .addAutoUpgradeStage(Stage.POSTCHECKS)
                .addAutoUpgradeStage(Stage.POSTFIXUPS)
                .addAutoUpgradeStage(Stage.POSTUPGRADE)
                .addGenericMethod(uc.isCdb() ? Stage.PDBSUPG : Stage.DBUPGRADE, action::restartDBInNormalModeAfterUpgradeWithDuringPFile, false)
                .create();
    }
}
