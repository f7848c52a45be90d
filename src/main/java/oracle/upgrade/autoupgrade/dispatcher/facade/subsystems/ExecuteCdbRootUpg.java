package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbupgrade.smart.SmartUpgOrchestrator;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Stage that runs the CDB root upgrade through the orchestrator; a stop request is recorded and
 * reported as an abort once the orchestrator returns.
 */
public class ExecuteCdbRootUpg extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();

    private final SmartUpgOrchestrator smartUpgOrchestrator;
    private final UpgLogger logger;

    /**
     * Set by stopNow and read by executeStage after the orchestrator returns, so a stop lets the
     * upgrade wind down before the abort is raised.
     */
    private volatile boolean stageAbort = false;



    public ExecuteCdbRootUpg(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        super(jobId);

        this.logger = logger;

        smartUpgOrchestrator = SmartUpgOrchestrator.newInstance(jobId, uc, this.logger);
    }



    @Override
    public boolean executeStage() throws AutoUpgException {
        logger.info(lang.entxt("START"));

        this.smartUpgOrchestrator.executeCdbRootUpgrade();

        // It this point, we must let the orchestrator finish gracefully, but we must raise an exception so
        // dispatcher knows that the stage was aborted
        if (this.stageAbort) {
            throw new JobAbortRequest();
        }

        logger.info(lang.entxt("END"));

        return true;
    }



    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));

        // The flag is set before the orchestrator is stopped, so executeStage cannot pass its
        // check once the stop has been passed on.
        stageAbort = true;

        this.smartUpgOrchestrator.stopNow();

        logger.info(lang.entxt("END"));
    }
}
