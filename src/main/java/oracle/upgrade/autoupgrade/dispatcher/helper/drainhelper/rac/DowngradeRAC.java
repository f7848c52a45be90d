package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;

/**
 * On a restore, moves the cluster registration of the database back to the source home and
 * version and lets the cluster start it from there again.
 */
public class DowngradeRAC extends RACWork {

    public DowngradeRAC(final DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        // The registration is downgraded only if the job recorded that it was moved. Its keys are
        // removed only after srvctl succeeds, so a failed downgrade leaves them for another
        // attempt.
        if (getJobContext(RollBackList.RAC_META_UPGRADE.name()).isPresent()) {
            logger.info(lang.entxt("RAC_DOWNGRADE_DATABASE", uc.getDbUniqueName(), uc.getSourceHome()));
            srvctl(selectDB, "downgrade", "database", "DB", "-oraclehome", uc.getSourceHome(),
                    "-targetversion", uc.getSourceVersion());
            removeJobContext(RollBackList.RAC_META_UPGRADE.name());
            removeJobContext(RollBackList.RAC_IN_TARGET.name());
        }
        // This always uses the source home, whatever selectDB is, and runs on every restore. It
        // undoes the disable made when the source was stopped.
        srvctl(ExecutionEnv.SelectDB.SOURCE, "enable", "database", "DB");
        removeJobContext(RollBackList.RAC_STOPPED_SOURCE.name());
    }
}
