/*
 * Switches the Windows service named by the inherited svcName to run as LocalSystem through sc
 * config, logging before and after the command runs.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Change the owner of the Oracle Windows service
 */
public class ChangeOwnerService extends WindowsWork {

    private final DispatcherHelper dispatcherHelper;
    private final ExecutionEnv.SelectDB selectDB;

    public ChangeOwnerService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.selectDB = selectDB;
        this.dispatcherHelper = dispatcherHelper;
    }

    @Override
    public void action() throws AutoUpgException {

        List<String> runCommand = new ArrayList<>();
        // Writes the whole sc config command line into a command file prefixed changeownerservice.
        // If that file cannot be deleted or written, the null name sends control to the direct sc
        // argument list instead.
        String cmdFileName = new CreateWindowsCommandFile(dispatcherHelper, selectDB).createWindowsCmdFile
                ("sc config " + "\"" + svcName + "\"" + " obj= " + "\"LocalSystem\"", "changeownerservice");
        if (cmdFileName != null) {
            runCommand.addAll(Arrays.asList(cmdFileName));
        } else {
            // In the fallback, the obj= keyword and the quoted LocalSystem account are passed as
            // one argument.
            runCommand.addAll(Arrays.asList("sc", "config", "\"" + svcName + "\"", "obj= \"LocalSystem\""));
        }

        dispatcherHelper.getLogger().info(AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("CHANGE_SERVICE_OWNER", svcName));
        // process receives the expected text success and ERROR1705 as its error code; the OK
        // message is logged only if it returns normally.
        process(runCommand, "success", Constants.ERROR1705);
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("CHANGE_SERVICE_OWNER_OK", svcName));
    }
}
