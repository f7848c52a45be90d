/*
 * Adapts the generic JobStatus to upgrade jobs by supplying upgrade-specific types and three
 * hooks. The superclass constructor receives Stage.DISPATCH and the all_hosts_meta_info key, along
 * with the config, job and logger. The overrides resolve the log directory for the job's current
 * stage, look up the job definition, and append stage progress text to the sb builder inherited
 * from the superclass.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.job;

import java.nio.file.Path;
import java.util.Optional;

import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commons.pojo.IDbiUtils;
import oracle.commonx.console.cmds.status.job.JobStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.console.cmds.status.StatusUtils;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UpgradeJobStatus extends JobStatus<UpgradeConfig, Stage, ContextValues, UpgradeJob> {
    public UpgradeJobStatus(UpgradeConfig config, UpgradeJob job, UpgLogger logger) {
        super(config, job, Stage.DISPATCH, ContextValues.all_hosts_meta_info, logger);
    }

    @Override
    protected Path getJobDirectoryPath() {
        return config.getPath(StatusUtils.stageLogDirectory(job.getStage()));
    }

    @Override
    protected Optional<JobDefinitionWithStages<?, ?, ?, Stage, ?>> getJobDef() {
        // map(cast -> cast) only widens the Optional's element type to the wildcard form that the
        // superclass signature expects; the value itself is unchanged.
        return JobDefinitions.getInstance().getJobDefinition(job).map(cast -> cast);
    }

    @Override
    protected void assembleStageProgress() {
        IReport stageProgress;
        // Proactive fixups use FxStageProgressReport, which adds the PDBSUPG and DBUPGRADE tables.
        // Every other work option goes straight to StageProgressReport with a dbiUtils for the
        // current stage.
        if (config.getWorkOption() == WorkOption.proactiveFixups) {
            stageProgress = new FxStageProgressReport(config, job, logger);
        } else {
            IDbiUtils<?, Stage, ContextValues, ?> dbiUtils = StateUtils.newInstance(job, config, job.getStage(), logger);
            stageProgress = new StageProgressReport<>(config, job, dbiUtils, logger);
        }

        // The text is appended to the inherited sb, so this hook adds output and returns nothing.
        sb.append(stageProgress.report());
    }
}
