package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import oracle.commons.dispatcher.JobStageValidation;
import oracle.commons.dispatcher.helper.CommonJobBuilder;
import oracle.commons.dispatcher.helper.GenericAction;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgStage;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Builder for AutoUpgrade job definitions, with DISPATCH as the dispatch stage.
 */
public class JobBuilder extends CommonJobBuilder<Stage
      , CommonException, AutoUpgAction, JobStageValidation, AutoUpgStage
      , AutoUpgDefinition, JobBuilder>
{
    /**
     * constructor
     *
     * @param jobDefinition job definition
     * @param logger the logger
     */
    public JobBuilder(JobDefinitionCreator jobDefinition, final UpgLogger logger) {
        super(AutoUpgStage::new, jobDefinition,logger,Stage.DISPATCH);
        // SETUP is bound to an empty action, so adding it runs nothing of its own.
        addGenericMethod(Stage.SETUP,() -> {},true);
    }

    /**
     * convert a generic action to the standard specific action used in this
     * dispatcher
     */
    @Override
    public AutoUpgAction getGenericAction(GenericAction<CommonException> genericAction) {
        // The wrapped action always reports success once executeAction returns; failures surface
        // only as thrown CommonException. stopNow does nothing, so the action cannot be
        // interrupted.
        return new AutoUpgAction() {
            @Override
            public boolean executeStage() throws CommonException {
                genericAction.executeAction();
                return true;
            }
            @Override
            public void stopNow() {}
        };
    }


    /**
     * add a stage in the dispatcher. if the stage has a method bound
     * it will execute it
     *
     * @param stage the stage which will be called
     * @return the builder chain
     */
    public JobBuilder addAutoUpgradeStage(Stage stage) {
        // Same as addAutoUpgradeStageIf with the condition true; that method adds the stage only
        // when the condition holds.
        return addAutoUpgradeStageIf(true, stage);
    }

    public JobBuilder addAutoUpgradeStageIf(boolean condition, Stage stage) {
        return super.addJobStageIf(condition, stage);
    }

    @Override
    public AutoUpgDefinition create() {
        return new AutoUpgDefinition(stages,logger);
    }
}
