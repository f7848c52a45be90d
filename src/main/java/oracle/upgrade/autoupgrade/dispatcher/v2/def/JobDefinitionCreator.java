package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.util.function.Function;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteFixUps;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Defines the stages of a kind of upgrade job and creates the work of each stage when it runs.
 */
public abstract class JobDefinitionCreator implements Function<Stage, AutoUpgAction> {

    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    protected final UpgradeJob job;
    protected final UpgLogger logger;

    protected JobDefinitionCreator(final UpgradeConfig uc, final UpgradeJob job, final UpgLogger logger) {
        this.uc = uc;
        this.job = job;
        this.logger = logger;
    }

    /**
     * @return the stages of the job
     */
    public abstract AutoUpgDefinition getDefinition();

    /**
     * Creates the work of a stage.
     *
     * @param stage the stage about to run
     * @return the work, or null for DISPATCH and SETUP, which run only the methods bound to them
     */
    @Override
    public AutoUpgAction apply(final Stage stage) {
        switch (stage) {
            case DISPATCH:
            case SETUP:
                return null;
            case PRECHECKS:
            case POSTCHECKS:
                return new ExecuteChecks(uc, job.getJobId(), logger, stage);
            case PREFIXUPS:
            case POSTFIXUPS:
                return new ExecuteFixUps(uc, job.getJobId(), logger, stage);
            default:
                // The executors of the other stages are not part of this build yet.
                throw new IllegalStateException(lang.txt("JDC_STAGE_NOT_AVAILABLE", stage.name()));
        }
    }
}
