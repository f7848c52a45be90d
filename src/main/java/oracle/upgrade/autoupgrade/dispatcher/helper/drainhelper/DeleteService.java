/*
 * Removes the <db>_autoupgrade_service Windows service, first trying to stop it and then running
 * sc delete.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Delete a Windows Oracle service
 */
public class DeleteService extends WindowsWork {

    private final ExecutionEnv.SelectDB selectDB;
    private final DispatcherHelper dispatcherHelper;

    public DeleteService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        this.selectDB = selectDB;
    }

    @Override
    public void action() throws AutoUpgException {

        // Builds the service name the same way as CreateService but passes it unquoted, for
        // example sc delete orcl_autoupgrade_service.
        List<String> runCommand = Arrays.asList("sc", "delete", dispatcherHelper.getUc().getDbName() + "_autoupgrade_service");
        dispatcherHelper.getLogger().info(AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));
        try {
            // Stopping uses the TARGET selector regardless of selectDB. Any failure to stop is
            // ignored, so the delete is still attempted.
            StopService stopService = new StopService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET);
            stopService.action();
        } catch (AutoUpgException ignored) {}
        try {
            dispatcherHelper.getLogger().info(AppContext.lang.entxt("DELETE_SERVICE"));
            // process gets the expected text delete and the code ERROR1702#.
            process(runCommand,"delete", "ERROR1702#");
            dispatcherHelper.getLogger().info(AppContext.lang.entxt("WINDOWS_SERVICE_DELETED", oraSvc));
        } catch (AutoUpgException aue) {
            // A message containing exist, such as a reply that the service does not exist, counts
            // as success, so deleting an absent service does not fail; other errors are rethrown.
            Pattern svcAlreadyStartedPattern = Pattern.compile("(.*)exist(.*)", Pattern.CASE_INSENSITIVE);
            if (! svcAlreadyStartedPattern.matcher(aue.getMessage()).find()) {
                throw  aue;
            }
        }
    }
}
