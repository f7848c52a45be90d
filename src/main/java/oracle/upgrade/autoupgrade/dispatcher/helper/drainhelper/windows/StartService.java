/*
 * Starts a Windows service with "net start" and confirms it reaches RUNNING. The constructor uses
 * the original name for restores, and otherwise the temporary name when the source service is
 * dropped or no credential is set. The start work runs only when no credential is set and no
 * virtual account is used; in every other case action only logs. On restore the service is first
 * repointed at oraclePathSource. When starting under SOURCE outside a restore, the source database
 * is also opened with the before-upgrade pfile, and a nonzero status fails the step.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.Arrays;
import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1706;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StartService extends WindowsWork {

    private final Language lang = Language.getInstance();
    private final String serviceName;
    private final boolean isRestore;

    public StartService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDb, boolean isRestore) {
        super(dispatcherHelper, selectDb);
        this.isRestore = isRestore;
        if (isRestore) {
            this.serviceName = originalServiceName;
        } else {
            if (dispatcherHelper.getUc().isDropWinSrcSvc() || dispatcherHelper.getUc().getWinCredential().equals("N/A")) {
                this.serviceName = temporaryServiceName;
            } else {
                this.serviceName = originalServiceName;
            }
        }
    }

    @Override
    public void action() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // Both conditions must hold: credential "N/A" and no virtual account; otherwise the else
        // branch below only logs STOP.
        if (upgcfg.getWinCredential().equals("N/A") && !isVirtualAccount) {
            List<String> runCommand = Arrays.asList("net", "start", serviceName);
            if (isRestore) {
                if (upgcfg.getWinCredential().equals("N/A")) {
                    // Stops the service, sets its binPath to oraclePathSource with sc.exe config,
                    // and starts it again, chained with "&" in one command.
                    List<String> changeHome = Arrays.asList("net", "stop", serviceName, "&", "sc.exe", "config", serviceName, "binPath=", oraclePathSource, "&", "net", "start", serviceName);
                    process(changeHome, UPG1706::new);
                } else {
                    DeleteService deleteService = new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET, true);
                    CreateService createService = new CreateService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE, true);
                    deleteService.action();
                    createService.action();
                }
            }
            ServiceState currentState = WindowsServiceReporter.getServiceStatus(upgcfg, logger, serviceName);
            // A service already RUNNING, for example after the restore chain above, is left as is
            // and net start is skipped.
            if (currentState == ServiceState.RUNNING) {
                logger.info(lang.entxt("NEW_SERVICE_ALREADY_STARTED", serviceName));
                return;
            }
            logger.info(lang.entxt("STARTING_NEW_SERVICE", this.serviceName));
            logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));
            process(runCommand, UPG1706::new);
            ServiceState newState = WindowsServiceReporter.getServiceStatus(upgcfg, logger, serviceName);
            // net start finishing is not enough; the reported state must be RUNNING, otherwise
            // UPG1706 is raised with a localized message.
            if (newState != ServiceState.RUNNING) {
                logger.errorBoth("FAILED");
                throw (UPG1706) (new UPG1706().setStatusErrorMsg(lang.txt("NEW_SERVICE_START_FAILED", serviceName)));
            } else {
                if (selectDB == ExecutionEnv.SelectDB.SOURCE && !isRestore) {
                    // Opens the source database with the before-upgrade pfile location;
                    // dbOpenNormal must return 0 or the start counts as failed and UPG1706 is
                    // raised.
                    Database db = Database.useSource(logger, upgcfg, Stage.GRPRESTORE.name());
                    int status = db.dbOpenNormal(PFileLocation.getBeforePFileLocation(upgcfg));
                    if (status != 0) {
                        logger.info(lang.entxt("NEW_SERVICE_START_FAILED", serviceName));
                        logger.errorBoth("FAILED");
                        throw (UPG1706) ((new UPG1706()).setStatusErrorMsg(lang.txt("NEW_SERVICE_START_FAILED", serviceName)));
                    }
                }
                logger.info(lang.entxt("NEW_SERVICE_STARTED", serviceName));
                logger.info(lang.entxt("STOP"));
            }
        } else {
            logger.info(lang.entxt("STOP"));
        }
    }
}
