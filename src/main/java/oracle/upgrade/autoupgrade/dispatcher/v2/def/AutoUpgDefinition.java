/*
 * Ties the shared stage-definition base to upgrade stages, their AutoUpgAction work and
 * CommonException failures.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.util.List;

import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commons.dispatcher.JobStageValidation;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The stages of an upgrade job.
 */
public class AutoUpgDefinition extends JobDefinitionWithStages<CommonException, AutoUpgAction, JobStageValidation, Stage, AutoUpgStage> {

    /**
     * RunAutoUpgradeJob walks these stages in this order to pick where a job that ran before
     * starts again.
     */
    public AutoUpgDefinition(final List<AutoUpgStage> stages, final UpgLogger logger) {
        super(stages);
    }
}
