/*
 * Defines the fixups job: SETUP, PRECHECKS and PREFIXUPS are given in that order to a new
 * JobBuilder, whose create() returns the AutoUpgDefinition.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Job of the fixups mode: the pre-upgrade checks, then the automatic fixups of the problems they found.
 */
public class Fixups extends JobDefinitionCreator {

    public Fixups(final UpgradeConfig uc, final UpgradeJob job, final UpgLogger logger) {
        super(uc, job, logger);
    }

    /**
     * Keep PRECHECKS before PREFIXUPS when editing, because the fixups act on what the checks
     * found. No DISPATCH hook or restart hook is attached in this mode.
     */
    @Override
    public AutoUpgDefinition getDefinition() {
        return new JobBuilder(this, logger)
                .addAutoUpgradeStage(Stage.SETUP)
                .addAutoUpgradeStage(Stage.PRECHECKS)
                .addAutoUpgradeStage(Stage.PREFIXUPS)
                .create();
    }
}
