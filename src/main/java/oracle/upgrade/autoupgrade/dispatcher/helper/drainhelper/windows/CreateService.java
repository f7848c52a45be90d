/*
 * Ensures a Windows service exists for the database. The constructor picks the service name and
 * quoted binary path once, from the restore flag, whether a Windows credential is set and the
 * SOURCE/TARGET selection. For TARGET, action leaves a running service alone, starts a stopped one
 * through StartService, and creates one in any other state. For SOURCE, creation runs unless the
 * constructor marked the name "N/A". Creation uses sc.exe plus a state check when the legacy
 * method is configured, and an oradim-based WindowsServiceManager otherwise.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import oracle.upgrade.autoupgrade.utils.errors.UPG1703;

public class CreateService extends WindowsWork {

    private final Language lang = Language.getInstance();
    private final DispatcherHelper dispatcherHelper;
    private final String serviceName;
    private final String pth;
    private final boolean isRestore;

    public CreateService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDb, boolean isRestore) {
        super(dispatcherHelper, selectDb);
        this.dispatcherHelper = dispatcherHelper;
        this.isRestore = isRestore;

        // A credential value of "N/A" means none is set; the same string also marks an unused name
        // and path in this class.
        boolean isWinCredDefined = !dispatcherHelper.getUc().getWinCredential().equals("N/A");

        // Name choice, e.g. isRestore false with credential "N/A" gives temporaryServiceName;
        // restore with a credential gives originalServiceName; restore without one gives "N/A".
        if (isRestore) {
            if (!isWinCredDefined) {
                this.serviceName = "N/A";
                this.pth = "N/A";
                // Returns early because both final fields must be assigned exactly once, and pth
                // is already set here, so the assignment below must be skipped.
                return;
            } else {
                this.serviceName = originalServiceName;
            }
        } else {
            if (!isWinCredDefined) {
                this.serviceName = temporaryServiceName;
            } else {
                this.serviceName = originalServiceName;
            }
        }
        // The SOURCE selection takes oraclePathSource, any other selection takes oraclePathTarget,
        // each wrapped in double quotes for the binPath= argument of the legacy create.
        this.pth = selectDb == ExecutionEnv.SelectDB.SOURCE ? ("\"" + oraclePathSource + "\"") : ("\"" + oraclePathTarget + "\"");
    }

    @Override
    public void action() throws AutoUpgException {
        logger.info("START");
        if (selectDB == ExecutionEnv.SelectDB.SOURCE) {
            runRestoreServiceCreation();
        } else {
            runDeployUpgradeServiceCreation();
        }
        logger.info("STOP");
    }

    private ServiceState getState() {
        return WindowsServiceReporter.getServiceStatus(upgcfg, logger, serviceName);
    }

    private void runDeployUpgradeServiceCreation() throws AutoUpgException {
        // NON_EXISTENT and UNKNOWN both fall through to the final branch and trigger creation.
        ServiceState state = getState();
        if (state == ServiceState.RUNNING) {
            return;
        } else if (state == ServiceState.STOPPED) {
            // StartService computes its own service name from the same flags, so it is not handed
            // serviceName.
            StartService startService = new StartService(dispatcherHelper, selectDB, isRestore);
            startService.action();
        } else {
            executeActualServiceCreation();
        }
    }

    private void runRestoreServiceCreation() throws AutoUpgException {
        if (!serviceName.equals("N/A")) {
            executeActualServiceCreation();
        }
    }

    private void executeActualServiceCreation() throws AutoUpgException {
        logger.info("START");
        if (Utilities.isWinLegacyMethod(this.upgcfg)) {
            executeLegacyCreate();
        } else {
            executeOradimCreate();
            logger.info("STOP");
        }
    }

    private void executeLegacyCreate() throws AutoUpgException {
        List<String> runCommand = new ArrayList<>(Arrays.asList("echo", "off", "&&", "sc.exe", "create", "\"" + serviceName + "\"", "binPath=", pth));
        logger.info(lang.entxt("CREATING_WINDOWS_SERVICE_USING_LEGACY"));
        logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));
        process(runCommand, UPG1703::new);
        ServiceState newState = WindowsServiceReporter.getServiceStatus(upgcfg, logger, serviceName);
        // After sc.exe create the new service must report STOPPED; any other state, including
        // RUNNING or UNKNOWN, raises UPG1703 with English and localized messages.
        if (newState != ServiceState.STOPPED) {
            throw (UPG1703) ((new UPG1703(lang.entxt("NEW_SERVICE_CREATE_FAILED", serviceName))).setStatusErrorMsg(lang.txt("NEW_SERVICE_CREATE_FAILED", serviceName)));
        } else {
            logger.info(lang.entxt("NEW_SERVICE_HAS_BEEN_CREATED", serviceName));
            if (isRestore) {
                return;
            } else {
                // Outside a restore the new service is started under TARGET selection, then the
                // method pauses 30 seconds before returning.
                StartService startService = new StartService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET, isRestore);
                startService.action();
                try {
                    TimeUnit.SECONDS.sleep(30);
                } catch (InterruptedException e) {

                }
            }
        }
    }

    private void executeOradimCreate() throws AutoUpgException {
        ServiceActionEnum sea;
        // The inherited isVirtualAccount flag selects the NEW_NC action instead of NEW for the
        // oradim process.
        if (isVirtualAccount) {
            sea = ServiceActionEnum.NEW_NC;
        } else {
            sea = ServiceActionEnum.NEW;
        }
        ExecuteWindowsProcess executeWindowsProcess = new ExecuteOradimProcess(selectDB, logger, upgcfg, sea);
        WindowsServiceManager wsm = new WindowsServiceManager(logger, upgcfg, executeWindowsProcess, selectDB);
        try {
            logger.info(lang.entxt("CREATING_WINDOWS_SERVICE_USING_ORADIM"));
            wsm.executeAction();
        } catch (CommonException e) {
            logger.errorBoth("NEW_SERVICE_CREATE_FAILED", serviceName, e);
            throw AutoUpgException.convertToUpgrade(e);
        }
    }
}
