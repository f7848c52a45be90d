/*
 * Creates the per-database Windows service named <db>_autoupgrade_service, for example
 * orcl_autoupgrade_service, with its binPath set to the restore path for SOURCE and the default
 * path otherwise. It first removes any service with that name, then creates the service, then
 * starts it, and finally waits 30 seconds.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;

public class CreateService extends WindowsWork {

    private final DispatcherHelper dispatcherHelper;
    private final ExecutionEnv.SelectDB selectDB;

    public CreateService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {

        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        this.selectDB = selectDB;
    }

    @Override
    public void action() throws AutoUpgException {

        UpgLogger logger = dispatcherHelper.getLogger();
        String svc = "\"" + dispatcherHelper.getUc().getDbName() + "_autoupgrade_service" + "\"";
        // The SOURCE selector picks pathRestore; any other value picks pathDefault. Both fields
        // are inherited from WindowsWork.
        String pth = selectDB == ExecutionEnv.SelectDB.SOURCE ? "\"" + pathRestore + "\"" : "\"" + pathDefault + "\"";
        Optional<String> serviceName = Optional.of(dispatcherHelper.getUc().getDbName() + "_autoupgrade_service");

        // Deleting first clears any service with the same name, and any AutoUpgException from the
        // delete is ignored.
        try {
            DeleteService deleteService = new DeleteService(dispatcherHelper, selectDB);
            deleteService.action();
        } catch (AutoUpgException ignored) {
        }
        List<String> runCommand = new ArrayList<>(Arrays.asList("sc", "create", "\"" + svc + "\"", "binPath=", pth));
        logger.info(AppContext.lang.entxt("RUNNING_CMD", runCommand.toString()));
        try {
            dispatcherHelper.getLogger().info(AppContext.lang.entxt("CREATING_WINDOWS_SERVICE"));
            process(runCommand, "success", "ERROR1707#");
            dispatcherHelper.getLogger().info(AppContext.lang.entxt("NEW_SERVICE_HAS_BEEN_CREATED", oraSvc));
        } catch (AutoUpgException aue) {
            // An error is tolerated only if its message contains exist in any letter case, such as
            // an already-exists reply; every other creation error is rethrown.
            Pattern svcAlreadyStartedPattern = Pattern.compile("(.*)exist(.*)", Pattern.CASE_INSENSITIVE);
            if (!svcAlreadyStartedPattern.matcher(aue.getMessage()).find()) {
                throw aue;
            }
        }
        try {
            // The start always uses the TARGET selector, whatever selectDB is, and its failures
            // are ignored.
            StartService startService = new StartService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET, serviceName);
            startService.action();
        } catch (AutoUpgException ignored) {
        }
        try {
            // The 30-second pause runs even when the start fails, and an interruption only ends it
            // early.
            Thread.sleep(30000);
        } catch (InterruptedException ignored) {
        }
    }
}
