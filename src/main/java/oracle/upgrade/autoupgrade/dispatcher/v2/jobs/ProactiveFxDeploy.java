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
 * Job of the deploy mode with proactive fixups, for a CDB upgraded in place: CDB$ROOT is upgraded,
 * checked, fixed and restarted with its PDBs open for upgrade, then the PDBs are upgraded (PDBSUPG)
 * and each gets its post checks and fixups as soon as it is upgraded.
 */
public class ProactiveFxDeploy extends JobDefinitionCreator {

    public ProactiveFxDeploy(final UpgradeConfig uc, final UpgradeJob job, final UpgLogger logger) {
        super(uc, job, logger);
    }

    @Override
    public AutoUpgDefinition getDefinition() {
        final DispatcherAction action = dispatcherAction();
        // Unlike NormalDeploy, POSTCHECKS, POSTFIXUPS and POSTUPGRADE come before PDBSUPG, and no
        // restart method is queued at the end. Moving PDBSUPG back behind them would undo the
        // order the class describes.
        return new JobBuilder(this, logger)
                .addGenericMethod(Stage.DISPATCH, action::windowServicesForDeploy, true)
                .addAutoUpgradeStage(Stage.SETUP)
                .addAutoUpgradeStageIf(hasGrp(), Stage.GRP)
                .addAutoUpgradeStage(Stage.PRECHECKS)
                .addAutoUpgradeStage(Stage.PREFIXUPS)
                .addAutoUpgradeStage(Stage.DRAIN)
                .addAutoUpgradeStage(Stage.DBUPGRADE)
                .addAutoUpgradeStage(Stage.POSTCHECKS)
                .addAutoUpgradeStage(Stage.POSTFIXUPS)
                .addAutoUpgradeStage(Stage.POSTUPGRADE)
                .addAutoUpgradeStage(Stage.PDBSUPG)
                .create();
    }
}
