/*
 * A WindowsWork step built like the other service steps, from the dispatcher helper and a SOURCE
 * or TARGET database selector.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.commonx.processes.ExecutionEnv;

public class CheckService extends WindowsWork {

    public CheckService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() {

    }

}
