/*
 * Makes one srvctl call on the home chosen at construction. The second log line appears only when
 * srvctl succeeds, because a failure raises out of action.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Stops the cluster services of the database, so its clients leave before it goes down.
 */
public class ShutdownRACServices extends RACWork {

    public ShutdownRACServices(final DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() throws AutoUpgException {
        logger.info(lang.entxt("RAC_STOP_SERVICES", uc.getDbUniqueName()));
        // DB expands to the version's database option and the unique name, for example srvctl stop
        // service -db ORCL.
        srvctl(selectDB, "stop", "service", "DB");
        logger.info(lang.entxt("RAC_STOP_SERVICES_DONE", uc.getDbUniqueName()));
    }
}
