/*
 * Removes a Windows service for the database. The constructor decides once whether the temporary
 * or the original service is the one to delete. action then runs either legacy net and sc commands
 * with state checks, or an oradim-based WindowsServiceManager delete, chosen by
 * Utilities.isWinLegacyMethod. The legacy path skips a service already reported NON_EXISTENT and
 * makes one more stop-and-delete attempt if the service still exists after the first.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.windows.WindowsServiceManager;
import oracle.commonx.windows.processor.ExecuteOradimProcess;
import oracle.commonx.windows.processor.ExecuteWindowsProcess;
import oracle.commonx.windows.processor.ServiceActionEnum;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1702;

public class DeleteService extends WindowsWork {

    private final Language lang = Language.getInstance();
    private final String serviceToDelete;
    private final boolean isRestore;

    public DeleteService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDb, boolean isRestore) {
        super(dispatcherHelper, selectDb);
        logger.info(lang.entxt("START"));
        this.isRestore = isRestore;
        Optional<String> targetCdb = dispatcherHelper.getUc().getOptionalTargetCdb();
        boolean selectDBIsSource = selectDb == ExecutionEnv.SelectDB.SOURCE;
        boolean winCredNA = dispatcherHelper.getUc().getWinCredential().equals("N/A");
        boolean unplugAndSource = dispatcherHelper.getUc().getWorkOption().isUnplug() && selectDBIsSource;
        boolean dropSrvSvcAndSource = (dispatcherHelper.getUc().isDropWinSrcSvc() || targetCdb.isPresent()) && selectDBIsSource;
        // The temporary name is used only when no credential is set and neither SOURCE-side case
        // applies: unplugging, or dropping the source service or having a target CDB. E.g.
        // credential "N/A" with TARGET gives the temporary name; credential "N/A", SOURCE and
        // isDropWinSrcSvc true gives the original name.
        if (winCredNA && !unplugAndSource && !dropSrvSvcAndSource) {
            this.serviceToDelete = temporaryServiceName;
        } else {
            this.serviceToDelete = originalServiceName;
        }
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public void action() throws AutoUpgException {
        logger.infoBoth("DELETE_SERVICE");
        if (Utilities.isWinLegacyMethod(this.upgcfg)) {
            executeLegacyDelete();
        } else {
            executeOradimDelete();
            logger.info(lang.entxt("WINDOWS_SERVICE_DELETED", serviceToDelete));
        }

    }

    private void executeLegacyDelete() throws AutoUpgException {

        // A single "&" in a cmd line runs the next command whether or not the previous one
        // succeeded, so sc delete runs even if net stop fails.
        List<String> runCommand = Arrays.asList("net", "stop", serviceToDelete, "&", "sc", "delete", serviceToDelete);
        ServiceState currentState = WindowsServiceReporter.getServiceStatus(upgcfg, logger, serviceToDelete);
        // A missing service counts as already deleted, so the commands are not run at all.
        if (currentState == ServiceState.NON_EXISTENT) {
            logger.info(lang.entxt("WINDOWS_SERVICE_ALREADY_DELETED", serviceToDelete));
            return;
        }
        logger.info(lang.entxt("DELETE_SERVICE"));
        logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));
        process(runCommand, UPG1702::new);
        ServiceState newState = WindowsServiceReporter.getServiceStatus(upgcfg, logger, serviceToDelete);
        //if the service still exists after process, make another attempt to STOP and DELETE
        if (newState != ServiceState.NON_EXISTENT) {
            process(Arrays.asList("sc", "qc", serviceToDelete), UPG1702::new);
            process(runCommand, UPG1702::new);
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {

            }
            process(Arrays.asList("sc", "qc", serviceToDelete), UPG1702::new);
        }
    }

    private void executeOradimDelete() throws AutoUpgException {
        ExecuteWindowsProcess executeWindowsProcess = new ExecuteOradimProcess(selectDB, logger, upgcfg, ServiceActionEnum.DELETE);
        WindowsServiceManager wsm = new WindowsServiceManager(logger, upgcfg, executeWindowsProcess, selectDB);
        try {
            logger.info(lang.txt("EXECUTING_ORADIM"));
            wsm.executeAction();
        } catch (CommonException e) {
            // The oradim failure is logged with its message and converted into an AutoUpgException
            // for the caller.
            logger.errorBoth(e, "ERROR_ORADIM_EXECUTION", e.getMessage());
            throw AutoUpgException.convertToUpgrade(e);
        }
    }
}
