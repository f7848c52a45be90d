/*
 * Builds the relocate deploy definition. After the DISPATCH hook come SETUP, CLONEPDB and
 * REFRESHPDB, then two hooks on REFRESHPDB, checks and fixups, DBUPGRADE, UNPLUGWORK, PDBSUPG, the
 * post-upgrade stages and a restart hook on DBUPGRADE. No DRAIN stage is listed.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.DispatcherAction;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Job of the deploy mode for databases cloned into the target CDB.
 */
public class UnplugRelocate extends JobDefinitionCreator {

    public UnplugRelocate(final UpgradeConfig uc, final UpgradeJob job, final UpgLogger logger) {
        super(uc, job, logger);
    }

    /**
     * Two hooks are attached to REFRESHPDB in this order: closeRelocateSource, then
     * openPdbsAndImportKeys. Keep that order when editing, since the builder receives them as
     * written.
     */
    @Override
    public AutoUpgDefinition getDefinition() {
        // One DispatcherAction backs all four method references, so every hook works on the same
        // instance.
        final DispatcherAction action = dispatcherAction();
        return new JobBuilder(this, logger)
                .addGenericMethod(Stage.DISPATCH, action::windowServicesForDeploy, true)
                .addAutoUpgradeStage(Stage.SETUP)
                .addAutoUpgradeStage(Stage.CLONEPDB)
                .addAutoUpgradeStage(Stage.REFRESHPDB)
                .addGenericMethod(Stage.REFRESHPDB, action::closeRelocateSource, false)
                .addGenericMethod(Stage.REFRESHPDB, action::openPdbsAndImportKeys, false)
                .addAutoUpgradeStage(Stage.PRECHECKS)
                .addAutoUpgradeStage(Stage.PREFIXUPS)
                .addAutoUpgradeStage(Stage.DBUPGRADE)
                .addAutoUpgradeStage(Stage.UNPLUGWORK)
                .addAutoUpgradeStage(Stage.PDBSUPG)
                .addAutoUpgradeStage(Stage.POSTCHECKS)
                .addAutoUpgradeStage(Stage.POSTFIXUPS)
                .addAutoUpgradeStage(Stage.POSTUPGRADE)
                .addGenericMethod(Stage.DBUPGRADE, action::restartDBInNormalModeAfterUpgradeWithDuringPFile, false)
                .create();
    }
}
