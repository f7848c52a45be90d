/*
 * Reports upgrade status for the containers of one job. The parent JobContainer gets a state
 * helper built from the job, its config and the current stage. This subclass supplies the job's
 * log directory path, the container names for the current stage, and a report object for each
 * progress context value.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.container;

import java.nio.file.Path;
import java.util.List;

import oracle.commonx.console.cmds.status.container.JobContainer;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.console.cmds.status.StatusUtils;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class UpgradeJobContainer extends JobContainer<UpgradeConfig, Stage, ContextValues,UpgradeJob> {
    public UpgradeJobContainer(final UpgradeConfig config,
                               final UpgradeJob job,
                               final String conName,
                               final UpgLogger logger){
        // job.getStage() is evaluated while the super arguments are built, so a null job fails
        // with NullPointerException before the parent runs.
        super(config,job, StateUtils.newInstance(job,config,job.getStage(),logger),conName,logger);
    }

    @Override
    protected Path getJobDirectoryPath() {
        // The directory comes from the job's current stage, falling back to the job directory when
        // the stage has none.
        return  config.getPath(StatusUtils.stageLogDirectory(job.getStage()));
    }

    @Override
    protected IReport getReport(final ContextValues contextValue) {
        final IReport report;

        // dbupgrade uses UpgradeReport, the check stages use ChecksReport, the fixup stages use
        // FixUpsReport, and four single-progress stages use GenericReport. Any other ContextValues
        // constant throws IllegalArgumentException carrying its name, so a new constant needs a
        // case here.
        switch (contextValue) {
            case progress_dbupgrade:
                report =  new UpgradeReport( conName,job,contextValue,logger);
                break;

            case progress_postchecks:
            case progress_prechecks:
                report = new ChecksReport<>( conName,job,contextValue,logger);
                break;

            case progress_prefixups:
            case progress_postfixups:
                report = new FixUpsReport<>(conName,job,contextValue,logger);
                break;

            case progress_preupgrade:
            case progress_clonedb:
            case progress_grp:
            case progress_sysupdates:
                report =  new GenericReport<>(conName,job,contextValue,logger);
                break;

            default:
                throw new IllegalArgumentException(contextValue.name());
        }

        return report;
    }

    @Override
    protected List<String> getContainerNames() {
        // The names depend on the job's current stage as well as the config.
        return StateUtils.ucToConNames(config,job.getStage());
    }
}
