/*
 * Supplies the upgrade-specific part of the general status report. The parent class produces the
 * report, and this subclass only resolves which staged job definition applies to a given
 * UpgradeJob, using the AutoUpgStage stage type.
 */
package oracle.upgrade.autoupgrade.console.cmds.status;

import java.util.Optional;

import oracle.commons.config.CommonSettings;
import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgStage;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * General status report.
 */

public class GeneralStatus extends oracle.commonx.console.cmds.status.GeneralStatus<UpgradeConfig, UpgradeJob, AutoUpgStage> {
    public GeneralStatus(final JobsReporter<?, ?, UpgradeJob> jobsReporter,
                         final CommonSettings<UpgradeConfig, ?, UpgradeJob> settings,
                         final UpgLogger logger) {
        super(jobsReporter, settings, logger);
    }

    @Override
    protected Optional<? extends JobDefinitionWithStages<?,?,?,?,AutoUpgStage>> getJobDefinition(UpgradeJob job) {
        JobDefinitions jobsDefinition = JobDefinitions.getInstance();
        // The Optional from the JobDefinitions singleton is returned unchanged, so an empty result
        // reaches the parent as is.
        return jobsDefinition.getJobDefinition(job);
    }
}
