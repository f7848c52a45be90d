/*
 * Connects the shared stage runner to the upgrade work: the runner passes in the action the
 * supplier made, and this class runs or stops it.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.util.function.Supplier;

import oracle.commons.dispatcher.JobStage;
import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * A stage of an upgrade job definition.
 */
public class AutoUpgStage extends JobStage<Stage, CommonException, AutoUpgAction> {

    public AutoUpgStage(final Stage stage, final Supplier<AutoUpgAction> action) {
        super(stage, action);
    }

    @Override
    protected boolean executeAction(final AutoUpgAction action) throws CommonException {
        // When false reaches RunAutoUpgradeJob it logs a warning and goes on, while a thrown
        // CommonException ends the job in ERROR.
        return action.executeStage();
    }

    @Override
    protected void stopAction(final AutoUpgAction action) {
        // For ExecutePostUpgrade this only logs a message, so its steps run to their end.
        action.stopNow();
    }
}
