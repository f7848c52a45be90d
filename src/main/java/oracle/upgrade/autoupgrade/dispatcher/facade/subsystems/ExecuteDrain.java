/*
 * Runs the drain stage and offers follow-up operations on Windows services. executeStage creates
 * the drain actions object, records the stage as running, runs the drain actions and records the
 * stage finished; the other public methods reuse that object. Because it is created only inside
 * executeStage, reinstateWindowsServices, deleteUpgService and stopNow each log a warning and
 * return when called before it, and the two service methods do nothing on non-Windows hosts.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.context.Constants;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.drain.AutoUpgDrainActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ExecuteDrain extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    /**
     * Null until executeStage runs; this null check is how the other methods tell whether the
     * drain ever started.
     */
    private AutoUpgDrainActions drainActions;

    public ExecuteDrain(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        super(jobId);

        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public boolean executeStage() throws AutoUpgException {
        drainActions = new AutoUpgDrainActions(this.uc, this.logger, this.getJob().getJobId());

        updateAllFields(Stage.DRAIN, Operation.EXECUTING, Status.RUNNING, this.uc.getSID());

        logger.info(lang.entxt("STARTIMG_DRAIN"));

        drainActions.runDrainActions();

        // Skipped if runDrainActions throws, which leaves the stage marked RUNNING.
        updateAllFields(Stage.DRAIN, Operation.EXECUTING, Status.FINISHED, this.uc.getSID());

        logger.info(lang.entxt("FINISH_DRAIN_SUCCESSFULLY"));

        return true;
    }

    public void reinstateWindowsServices() throws CommonException {
        if (this.drainActions == null) {
            this.logger.warn(this.lang.entxt("DRAIN_NEVER_RUN"));
            return;
        }
        // Reinstating services happens only on Windows; elsewhere the call returns without any log
        // line.
        if (Constants.IS_WINDOWS) {
            this.drainActions.windowsWorkReinstate();
        }
    }
    public void deleteUpgService() throws CommonException {
        if (this.drainActions == null) {
            this.logger.warn(this.lang.entxt("DRAIN_NEVER_RUN"));
            return;
        }
        if (Constants.IS_WINDOWS) {
            this.drainActions.deleteUpgService(false);
        }
    }

    @Override
    public void stopNow() {
        if (this.drainActions == null) {
            this.logger.warn(this.lang.entxt("DRAIN_NEVER_RUN"));
            return;
        }

        this.drainActions.stopNow();
    }
}
