package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Removes the source database from the cluster configuration once it lives on as a PDB.
 */
public class RemoveRACFromSource extends RACWork {

    public RemoveRACFromSource(final DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        logger.info(lang.entxt("RAC_REMOVE_DATABASE", uc.getDbUniqueName(), uc.getSourceHome()));
        // -noprompt keeps srvctl from waiting for a confirmation that an unattended job cannot
        // give. Nothing is recorded in the job for this removal.
        srvctl(selectDB, "remove", "database", "DB", "-noprompt");
    }
}
