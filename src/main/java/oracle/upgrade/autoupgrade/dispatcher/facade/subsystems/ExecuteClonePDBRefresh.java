/*
 * Runs the automatic PDB refresh stage as a dispatcher action by handing both execution and
 * stopping to a refresh orchestrator built once per job in the constructor.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.clonepdb.AutoPDBRefreshOrchestrator;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecuteClonePDBRefresh implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final AutoPDBRefreshOrchestrator pdbRefresh;


    public ExecuteClonePDBRefresh(int jobId, UpgradeConfig uc, UpgLogger logger) {
        this.logger = logger;
        pdbRefresh = new AutoPDBRefreshOrchestrator(jobId, logger, uc);
    }

    @Override
    public boolean executeStage() throws AutoUpgException {
        logger.info(lang.entxt("START"));

        // Any exception from the orchestrator propagates unchanged, so the END line is logged and
        // true returned only when the refresh completes without throwing.
        this.pdbRefresh.executeStage();

        logger.info(lang.entxt("END"));

        return true;
    }

    @Override
    public void stopNow() {
        this.pdbRefresh.stopNow();
    }

}
