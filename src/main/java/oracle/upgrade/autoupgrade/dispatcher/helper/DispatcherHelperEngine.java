/*
 * Runs the drain-stage steps that move the Windows database service between the source and target
 * homes, and wraps single RAC and service steps as static helpers. The constructor builds one
 * DispatcherHelper tied to this engine's job id and the DRAIN stage, and every instance-level step
 * shares it. windowsWork and windowsWorkReinstate first check the Windows credential file, then
 * pass stop, delete, create and start steps to executeWindowsWork, which runs them in list order
 * and stops at the first failure. The reinstate path swaps the SOURCE and TARGET sides, sets the
 * restore flag, and afterwards deletes the local credentials. Each static method builds one step
 * object for the caller's DispatcherHelper and runs it at once.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.DowngradeRAC;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.RemoveRACFromSource;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ShutdownDisableStartRAC;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ShutdownRACServices;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.StartupRACTarget;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.CreateService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.DeleteService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.StartService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.StopService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsLocalCredentialsDeleter;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsWork;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1703;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * getJob() and the progress field used below come from BackBone, which is set up with the job id
 * passed to the constructor.
 */
public final class DispatcherHelperEngine extends BackBone {

    private final Language lang = Language.getInstance();


    /**
     * Built once in the constructor and handed to every step object that the instance methods
     * create.
     */
    private final DispatcherHelper dispHelper;
    private final UpgradeConfig uc;
    private final UpgLogger logger;


    public DispatcherHelperEngine(UpgradeConfig uc, UpgLogger logger, Database db, int jobId) {
        super(jobId);
        this.logger = logger;
        this.uc = uc;
        // The job id is read back from the base class's job, so the steps report under the same
        // job as this engine.
        this.dispHelper = new DispatcherHelper.DispatcherHelperBuilder()
                .db(db)
                .uc(uc)
                .logger(logger)
                .job(this.getJob().getJobId())
                .stage(Stage.DRAIN.name())
                .build();

    }



    /**
     * Runs each present step in list order and skips empty Optionals; an empty list only posts the
     * RUNNING status. The first step that throws ends the loop, so later steps never run.
     */
    void executeWindowsWork(List<Optional<WindowsWork>> windowsWorkList) throws CommonException {
        try {
            // When no source service is configured, the message names a generic localized text in
            // place of a service name.
            String serviceName = uc.getSourceService().orElse(lang.txt("STOPPING_GEN_MSG"));
            String msg = lang.txt("STOPPING_WINDOWS_SERVICE", serviceName);
            // Status is set to EXECUTING/RUNNING before the first step, so progress shows the
            // drain as active while the steps run.
            updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.RUNNING, msg);
            for(Optional<WindowsWork> winWork : windowsWorkList) {
                if ( winWork.isPresent()) {
                    winWork.get().action();
                }
            }
            return;
        }catch(Exception e) {
            logger.error(lang.entxt("FAILED_DRAIN", e.getMessage()));
            progress.addProgressEvent(CommonProgressStatus.ERROR,lang.entxt(lang.entxt("FAILED_DRAIN", e.getMessage())));
            // After logging and posting an ERROR progress event, the exception is rethrown so the
            // caller's flow stops too.
            throw e;
        }

    }

    /**
     * The value "N/A" means no credential file is configured, and the check is skipped. Any other
     * value must name an existing path that is not a directory; otherwise the failure is logged
     * and UPG1703 is thrown.
     */
    public void checkCredFileExists() throws AutoUpgException {
        if ( !uc.getWinCredential().equals("N/A")) {
            String winCredFileString = uc.getWinCredential();
            File file = new File(winCredFileString);
            if ( !(file.exists()) || (file.isDirectory())) {
                String msg = lang.entxt("WIN_CREDENTIAL_NOT_EXISTS", uc.getDbName());
                logger.errorBoth("WIN_CREDENTIAL_NOT_EXISTS",uc.getDbName());
                throw new UPG1703(msg);
            }
        }
    }




    /**
     * Upgrade direction: the service is stopped and deleted on the SOURCE side, then created and
     * started on the TARGET side, all with the restore flag false. The credential check runs
     * first, so nothing is stopped when the file is missing.
     */
    public void windowsWork() throws CommonException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("CREATING_NEW_SERVICE_WINDOWS", uc.getSID()));

        checkCredFileExists();

        StopService stopService = new StopService(dispHelper, ExecutionEnv.SelectDB.SOURCE, false);
        DeleteService deleteService = new DeleteService(dispHelper, ExecutionEnv.SelectDB.SOURCE, false);
        CreateService createService = new CreateService(dispHelper, ExecutionEnv.SelectDB.TARGET, false);
        StartService startService = new StartService(dispHelper, ExecutionEnv.SelectDB.TARGET, false);
        Optional<WindowsWork> optionalStopService = Optional.of(stopService);
        Optional<WindowsWork> optionalDeleteService = Optional.of(deleteService);
        Optional<WindowsWork> optionalCreateService = Optional.of(createService);
        Optional<WindowsWork> optionalStartService = Optional.of(startService);

        // The order is required: a service must be stopped before it is deleted, and the new one
        // must be created before it can be started.
        List<Optional<WindowsWork>> windowsWork = Arrays.asList(optionalStopService, optionalDeleteService, optionalCreateService, optionalStartService);
        executeWindowsWork(windowsWork);
        logger.info(lang.entxt("CREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC",uc.getSID()));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Reverse of windowsWork: it stops and deletes on the TARGET side, creates and starts on the
     * SOURCE side, and passes true as the restore flag.
     */
    public void windowsWorkReinstate() throws CommonException {
        logger.info(lang.entxt("RECREATING_NEW_SERVICE_WINDOWS", uc.getSID()));

        checkCredFileExists();


        StopService stopService = new StopService(dispHelper, ExecutionEnv.SelectDB.TARGET, true);
        DeleteService deleteService = new DeleteService(dispHelper, ExecutionEnv.SelectDB.TARGET, true);
        CreateService createService = new CreateService(dispHelper, ExecutionEnv.SelectDB.SOURCE, true);
        StartService startService = new StartService(dispHelper, ExecutionEnv.SelectDB.SOURCE, true);


        // The Optionals are declared in a different order, but only the list order below decides
        // the order in which the steps run.
        Optional<WindowsWork> optionalDeleteService = Optional.of(deleteService);
        Optional<WindowsWork> optionalStopService = Optional.of(stopService);
        Optional<WindowsWork> optionalCreateService = Optional.of(createService);
        Optional<WindowsWork> optionalStartService = Optional.of(startService);

        List<Optional<WindowsWork>> windowsWork = Arrays.asList(optionalStopService, optionalDeleteService, optionalCreateService, optionalStartService);
        executeWindowsWork(windowsWork);

        // This is reached only when all four steps succeed, because a failure in
        // executeWindowsWork throws out of this method first.
        WindowsLocalCredentialsDeleter wcd = new WindowsLocalCredentialsDeleter(uc, job.getJobId(),  logger);
        wcd.validateAndDelete();

        logger.info(lang.entxt("RECREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC",uc.getSID()));
    }

    /**
     * Deletes the TARGET-side service using this engine's own helper; the static deleteService
     * does the same with a helper supplied by the caller.
     */
    public void deleteUpgService(boolean isRestore) throws CommonException {
        new DeleteService(dispHelper, ExecutionEnv.SelectDB.TARGET, isRestore).action();
    }

    public static void deleteService(DispatcherHelper dispatcherHelper, boolean isRestore) throws CommonException {
        new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET, isRestore).action();
    }

    // for upgrade
    public static void createServiceUpgradeMode(DispatcherHelper dispatcherHelper, boolean isRestore) throws CommonException {
        new CreateService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET, isRestore).action();
    }



    public static void shutdownRACServices(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownRACServices(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
    }

    public static void shutdownDisableStartRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
    }

    /**
     * Unlike shutdownDisableStartRAC, this and the next two methods call one named method of
     * ShutdownDisableStartRAC instead of its action().
     */
    public static void shutdownDisableSourceRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).disableSourceRac();
    }

    public static void shutdownSourceRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).stopSourceRac();
    }

    public static void shutdownTargetRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).stopTargetRac();
    }

    public static void startRACTarget(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new StartupRACTarget(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    public static void downgradeRACSource(DispatcherHelper dispatcherHelper) throws CommonException {
        new DowngradeRAC(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    public static void removeRACSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new RemoveRACFromSource(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
    }

    public static void startServiceSource(DispatcherHelper dispatcherHelper, boolean isRestore) throws CommonException {
        new StartService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE, isRestore).action();
    }

    public static void stopServiceSourceUpgMode(DispatcherHelper dispatcherHelper, boolean isRestore) throws AutoUpgException {
        new StopService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE, isRestore).action();
    }

    /**
     * Returns null when no target service is configured, so callers must check for null before
     * using the result.
     */
    public static String getOracleAutoUpgradeServiceName(DispatcherHelper dispHelper) {
        return dispHelper.getUc().getTargetService().orElse(null);
    }

}
