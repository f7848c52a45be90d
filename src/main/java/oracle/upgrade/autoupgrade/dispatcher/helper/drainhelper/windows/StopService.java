package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.Arrays;
import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1707;

/**
 * Stops the drain helper Windows service for one side of the job, and on the source side also the
 * writer service, using "net stop" and checking the state afterwards.
 */
public class StopService extends WindowsWork {
    private final Language lang = Language.getInstance();
    private String serviceToStop = null;

    /**
     * writerSvc is required only for source side drain before restore, in case
     * writer service also exists
     */
    final private String writerSvc; 

    public StopService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB,
            boolean isRestore) {
        super(dispatcherHelper, selectDB);
        // On the source side the original service is always chosen. On the target side a service
        // is chosen only during restore, so outside restore serviceToStop stays null.
        if (selectDB == ExecutionEnv.SelectDB.SOURCE) {
            serviceToStop = originalServiceName;
        } else {
            if (isRestore) {
                // With no Windows credential ("N/A") the temporary service is the one running on
                // the target, otherwise the original one.
                if (dispatcherHelper.getUc().getWinCredential()
                        .equals("N/A"))
                {
                    serviceToStop = temporaryServiceName;
                } else {
                    serviceToStop = originalServiceName;
                }
            }
        }
        this.writerSvc = (selectDB == ExecutionEnv.SelectDB.SOURCE ? this.sourceWriterSvcName : null);
    }

    @Override
    public void action() throws AutoUpgException {
        logger.info("START");
        // If credential is win cred, drainhelper service is scheduled task. don't do anything.
        // NA - on shared home case when temp service doesnt run as current user(still on fence)
        if (upgcfg.getWinCredential().equals("N/A") && !isVirtualAccount) {
            //in case of source processing, writerSvc is not null. Only on source machine writer service
            // can exist If exists do stop.
            if(this.writerSvc != null){
                // The writer service is stopped before the main service. writerSvc is non-null
                // only when the selectDB passed to the constructor was SOURCE.
                process(this.writerSvc);
            }
            process(serviceToStop);
            logger.info("STOP");
        }
    }

    private void process(String serviceName) throws AutoUpgException {
        logger.infoBoth("START");
        
        List<String> runCommand = Arrays.asList("net", "stop",
                serviceName);
        // Status is read before stopping, so a service that is missing or already stopped is only
        // logged and never causes an error.
        ServiceState serviceState = WindowsServiceReporter
                .getServiceStatus(upgcfg, logger, serviceName);
        if (serviceState != ServiceState.NON_EXISTENT
            && serviceState != ServiceState.STOPPED) {
            logger.info(lang.entxt("STOPPING_WINDOWS_SERVICE", serviceName));
            logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));
            process(runCommand, UPG1707::new);
            // A successful "net stop" is not taken as proof. The state is read again, and anything
            // other than STOPPED raises UPG1707.
            serviceState = WindowsServiceReporter.getServiceStatus(upgcfg,
                            logger, serviceName); 
            if (serviceState != ServiceState.STOPPED) { 
                throw (UPG1707)new UPG1707()
                        .setStatusErrorMsg(lang.txt("WINDOWS_SERVICE_STOP_FAILED", serviceName)); 
            } 
            logger.info(lang.entxt("WINDOWS_SERVICE_STOPPED", serviceName)); 
        } else {
            logger.info(lang.entxt("WINDOWS_SERVICE_ALREADY_STOPPED", serviceName, serviceState));
        }
    }
}
