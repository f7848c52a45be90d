package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;

/**
 * Takes the cluster database out of the cluster's hands before it moves: all its instances are
 * stopped and the cluster no longer starts it, so it can be started alone for the upgrade.
 */
public class ShutdownDisableStartRAC extends RACWork {

    public ShutdownDisableStartRAC(final DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        // The stop comes before the disable. RAC_STOPPED_SOURCE is written only after the stop
        // succeeds, so a failed stop leaves nothing recorded.
        stopSourceRac();
        disableSourceRac();
    }

    /**
     * Stops every instance of the database with the source home.
     */
    public void stopSourceRac() throws AutoUpgException {
        logger.info(lang.entxt("RAC_STOP_DATABASE", uc.getDbUniqueName(), uc.getSourceHome()));
        srvctl(ExecutionEnv.SelectDB.SOURCE, "stop", "database", "DB");
        // DowngradeRAC removes this key after it enables the database again in the source home.
        addJobContext(RollBackList.RAC_STOPPED_SOURCE.name(), "YES");
    }

    /**
     * Keeps the cluster from starting the database from the source home.
     */
    public void disableSourceRac() throws AutoUpgException {
        logger.info(lang.entxt("RAC_DISABLE_DATABASE", uc.getDbUniqueName(), uc.getSourceHome()));
        // Nothing is recorded for the disable. The enable in DowngradeRAC runs on every restore
        // regardless.
        srvctl(ExecutionEnv.SelectDB.SOURCE, "disable", "database", "DB");
    }

    /**
     * Stops every instance of the database with the target home.
     */
    public void stopTargetRac() throws AutoUpgException {
        logger.info(lang.entxt("RAC_STOP_DATABASE", uc.getDbUniqueName(), uc.getTargetHome()));
        // This uses the target home's srvctl and records nothing in the job.
        srvctl(ExecutionEnv.SelectDB.TARGET, "stop", "database", "DB");
    }
}
