/*
 * A Windows work step whose action does nothing; constructing it only runs the WindowsWork
 * constructor with the given helper and database selection.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;

public class CheckService extends WindowsWork {

    public CheckService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDb) {
        super(dispatcherHelper, selectDb);
    }

    @Override
    public void action() {
        //Intentionally does nothing
    }

}
