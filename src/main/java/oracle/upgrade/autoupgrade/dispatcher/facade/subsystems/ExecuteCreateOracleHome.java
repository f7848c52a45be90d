/*
 * Runs the create-Oracle-home stage: it builds the actions object when the stage starts, marks the
 * job's stage as running, runs the patching step, then marks the stage finished. stopNow only
 * calls killSwitch, whose body is empty, so it leaves a running patch untouched.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.createoraclehome.CreateOracleHomeActions;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ExecuteCreateOracleHome extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;
    private final UpgLogger logger;

    /**
     * Created anew on each executeStage call rather than in the constructor, using the job id read
     * back from the BackBone job.
     */
    private CreateOracleHomeActions coaActions;


    public ExecuteCreateOracleHome(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        super(jobId);

        this.uc = uc;
        this.logger = logger;
    }


    @Override
    public boolean executeStage() throws CommonException {
        coaActions = new CreateOracleHomeActions(this.uc, this.logger, this.getJob().getJobId());

        updateAllFields(Stage.CREATEORACLEHOME, Operation.EXECUTING, Status.RUNNING, this.uc.getSID());

        logger.info(lang.entxt("COHA_STARTING_CREATEORACLEHOME_LOGGER"));

        coaActions.runAutoPatch();

        // Reached only if runAutoPatch returns without throwing; on an exception the stage status
        // stays RUNNING as set above.
        updateAllFields(Stage.CREATEORACLEHOME, Operation.EXECUTING, Status.FINISHED, this.uc.getSID());

        logger.info(lang.entxt("COHA_FINISH_CREATEORACLEHOME_SUCCESSFULLY"));

        return true;
    }

    public void killSwitch() {
    }

    @Override
    public void stopNow() {
        killSwitch();
    }
}
