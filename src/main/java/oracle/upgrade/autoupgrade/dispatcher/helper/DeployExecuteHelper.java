package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.JobState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.commons.pojo.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.commons.pojo.tracing.Status;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Implement the logic for executing an upgrade
 *
 */
public class DeployExecuteHelper extends BackBone {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Queue<String> queue;
    private final ExecutionWrapper wrapper;
    private final Database database;

    private String stag = "";
    private String whichDeployMode = "";
    private final ExecuteSql executeSql;

    // Status manager
    private final ManageStatus manageStatus;

    /**
     * Keyed by stage in queue order; a stage runs only while its value is NOT_STARTED, and a stage
     * absent from the queue maps to null and is skipped.
     */
    private final Map<Stage, StageStatus> linkedHashMap = new LinkedHashMap<>();

    private final String duringUpgradePfileSourcePath;
    private final String duringUpgradePfile;
    private final String pfileForTZUpgTargetPath;

    Map<String, JobState> jobState;

    public DeployExecuteHelper(UpgradeConfig uc, int jobId,
                               UpgLogger logger, Queue<String> queue,
                               ExecutionWrapper wrapper, ManageStatus manageStatus) {
        setJobId(jobId);
        this.jobState = getJob().getJobState();
        this.uc = uc;
        this.logger = logger;
        this.queue = queue;
        this.wrapper = wrapper;
        this.manageStatus = manageStatus;
        this.executeSql = ExecuteSql.execFromTarget(logger, uc);
        this.database = Database.useTarget(logger, uc, getJob().getStage());

        // register every queued stage as not started
        final Iterator<String> iterator = queue.iterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Stage.valueOf throws IllegalArgumentException if a queued name matches no Stage
                // constant, so the queue must hold exact enum names.
                linkedHashMap.put(Stage.valueOf(key), StageStatus.NOT_STARTED);
            }
        }

        // -- for Timezone upgrade
        // Source location of during upgrade pfile
        this.duringUpgradePfileSourcePath = uc.path(Directories.DBUPGRADE_DIR.name());
        // Only the file name; copyPfile joins it with the source directory and the target path
        // built below.
        this.duringUpgradePfile = PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        // Target location where we want to copy the during upgrade pfile
        this.pfileForTZUpgTargetPath = uc.getTargetHome() + Constants.pfileForTZUpgPath;
    }

    /**
     * Remove a stage from the stages to be executed
     * @param stage    - the stage to remove
     * @return  the stage removed as String
     */
    private String removeStage(Stage stage) {
        // The entry is overwritten, not removed, so a later NOT_STARTED check skips this stage on
        // any re-entry within the same helper.
        linkedHashMap.put(stage, StageStatus.FINISHED);
        String nextStage = stage.toString();

        return nextStage;
    }

    /**
     * clean the list of stages removing the stages already done
     *
     * @param isFirstExecution - indicate if it is the first execution of the job
     */
    private void cleanLinkedHashMap(boolean isFirstExecution) {
        if (!isFirstExecution){
            String stage = getJob().getStage();
            logger.info(AppContext.lang.entxt("RESTORING_JOB", uc.getDbName(),
                    stage, getJob().getStatus(), getJob().getOperation()));


            // Refreshes job state before deciding how much of the queue to skip on a restart.
            pulse();
            boolean finishedJob = JobsReporter.checkForSuccessfulJob(getJob());

            String queueElement;
            // mark as finished every queued stage preceding the current one
            while ((queueElement = this.queue.peek()) != null &&
                    ((! queueElement.equals(stage)) || (finishedJob)) &&
                    (! stage.equals(Stage.SETUP.name())) && (!stage.equals(Stage.PREUPGRADE.name()))) {
                // This consumes the shared queue, so the caller sees it shortened after a restart.
                linkedHashMap.put(Stage.valueOf(this.queue.poll()), StageStatus.FINISHED);
            }
        }
        else {
            logger.info(AppContext.lang.entxt("STARTING_JOB_FIRST_EXECUTION"));
        }
    }

    /**
     * Compile fixup - from deploy
     * @param isFirstExecution - if true remove completed stages
     * @param whichDeployMode  - fixups type to create
     * @throws AutoUpgException
     */
    public void executeFixups(boolean isFirstExecution, String whichDeployMode) throws AutoUpgException {
        ExecHelper2 execHelper2 = null;
        ExecHelper<Stage> execHelper = null;

        this.whichDeployMode = whichDeployMode;

        // remove already completed stages
        cleanLinkedHashMap(isFirstExecution);

        // Execute parameterless callables

        // PREUPGRADE
        if (this.linkedHashMap.get(Stage.PREUPGRADE) == StageStatus.NOT_STARTED) {
            execHelper2 = () -> this.wrapper.executePreupgrade();
            updateStage(Stage.PREUPGRADE);
            apply2(Stage.PREUPGRADE, execHelper2);
        }

        // Execute parameter callables
        if (this.linkedHashMap.get(Stage.PRECHECKS) == StageStatus.NOT_STARTED) {
            execHelper = (s) -> this.wrapper.executeDbChecks(s);
            updateStage(Stage.PRECHECKS);
            apply(Stage.PRECHECKS, execHelper);

            // get the file name of checklist and add it to job context info
            final String checkListFile = this.wrapper.getCheckListFile();
            // Stored in the job context so a restarted job can still find the checklist when
            // PRECHECKS is already marked finished.
            addJobContext("checkListFile".toUpperCase(), checkListFile);
        }

        if (this.linkedHashMap.get(Stage.PREFIXUPS) == StageStatus.NOT_STARTED) {
            execHelper = (st) -> this.wrapper.executeFixups(st);
            updateStage(Stage.PREFIXUPS);

            // Read back from the job context, not the wrapper, because on a restart PRECHECKS was
            // skipped and the wrapper never set the file.
            final String checkListFile = getJob().getJobContext("checkListFile".toUpperCase());
            if (checkListFile != null) {
                this.wrapper.setCheckListFile(checkListFile);
            } else {
                logger.warn(AppContext.lang.entxt("INVALID_VALUE", "checkListFile from job object", "null"));
            }
            apply(Stage.PREFIXUPS, execHelper);
        }
        logger.info(AppContext.lang.entxt("DISPATCHER_FINISHED", uc.getDbName()));

    }

    /**
     * Execute the stages (call dispatched sever via Wrapper)
     * @param isFirstExecution - if true clean completed stages
     * @throws AutoUpgException
     */
    public void executeStages(boolean isFirstExecution) throws AutoUpgException {
        ExecHelper2 execHelper2 = null;
        ExecHelper<Stage> execHelper = null;

        // Used to re-start deployment services
        if ((!isFirstExecution) && Constants.IS_WINDOWS) {
            // Check phases to see when to start services
            if (Stage.valueOf(getJob().getStage()).getVal() < Stage.DRAIN.getVal()) {
                startWindowsService();
            } else if (Stage.valueOf(getJob().getStage()).getVal() >= Stage.DBUPGRADE.getVal()) {
                createWindowsService();
            }
        }

        // reset completed stages
        cleanLinkedHashMap(isFirstExecution);

        // Execute parameterless callables

        // PREUPGRADE
        if (this.linkedHashMap.get(Stage.PREUPGRADE) == StageStatus.NOT_STARTED) {
            execHelper2 = () -> this.wrapper.executePreupgrade();
            updateStage(Stage.PREUPGRADE);
            apply2(Stage.PREUPGRADE, execHelper2);
        }

        // PRECHECKS
        // Execute parameter callables
        if (this.linkedHashMap.get(Stage.PRECHECKS) == StageStatus.NOT_STARTED) {
            updateStage(Stage.PRECHECKS);
            execHelper = (s) -> this.wrapper.executeDbChecks(s);
            apply(Stage.PRECHECKS, execHelper);

            // get the file name of checklist and add it to job context info
            final String checkListFile = this.wrapper.getCheckListFile();
            addJobContext("checkListFile".toUpperCase(), checkListFile);
        }

        // GRP
        if (this.linkedHashMap.get(Stage.GRP) == StageStatus.NOT_STARTED) {
            updateStage(Stage.GRP);
            execHelper2 = () -> this.wrapper.executeGRP();
            apply2(Stage.GRP, execHelper2);
        }

        // PREFIXUPS
        if (this.linkedHashMap.get(Stage.PREFIXUPS) == StageStatus.NOT_STARTED) {
            updateStage(Stage.PREFIXUPS);
            final String checkListFile = getJob().getJobContext("checkListFile".toUpperCase());
            if (checkListFile != null) {
                this.wrapper.setCheckListFile(checkListFile);
            } else {
                logger.warn(AppContext.lang.entxt("INVALID_VALUE", "checkListFile from job object", "null"));
            }
            execHelper = (st) -> this.wrapper.executeFixups(st);
            apply(Stage.PREFIXUPS, execHelper);
        }

        // DRAIN
        if (this.linkedHashMap.get(Stage.DRAIN) == StageStatus.NOT_STARTED) {
            updateStage(Stage.DRAIN);
            execHelper2 = () -> this.wrapper.executeDrain();
            apply2(Stage.DRAIN, execHelper2);
        }

        // DBUPGRADE
        if (this.linkedHashMap.get(Stage.DBUPGRADE) == StageStatus.NOT_STARTED) {
            updateStage(Stage.DBUPGRADE);
            execHelper2 = () -> this.wrapper.executeDbUpgrade();
            apply2(Stage.DBUPGRADE, execHelper2);

            // DB Restart
            updateMessage(AppContext.lang.entxt("RESTARTING_DB"));
            // The database must be back up and open in upgrade mode before POSTCHECKS can query
            // it.
            dbOpenForUpgrade();
        }
        // POSTCHECKS
        if (this.linkedHashMap.get(Stage.POSTCHECKS) == StageStatus.NOT_STARTED) {
            updateStage(Stage.POSTCHECKS);
            execHelper = (st) -> this.wrapper.executeDbChecks(st);
            apply(Stage.POSTCHECKS, execHelper);

            // get the file name of checklist and add it to job context info
            final String checkListFile = this.wrapper.getCheckListFile();
            addJobContext("checkListFile".toUpperCase(), checkListFile);
        }

        // POSTFIXUPS
        if (this.linkedHashMap.get(Stage.POSTFIXUPS) == StageStatus.NOT_STARTED) {
            updateStage(Stage.POSTFIXUPS);
            final String checkListFile = getJob().getJobContext("checkListFile".toUpperCase());
            if (checkListFile != null) {
                this.wrapper.setCheckListFile(checkListFile);
            } else {
                logger.warn(AppContext.lang.entxt("INVALID_VALUE", "checkListFile from job object", "null"));
            }
            execHelper = (st) -> this.wrapper.executeFixups(st);
            apply(Stage.POSTFIXUPS, execHelper);
        }

        // POSTUPGRADE
        // Note that if there is an issue during the execution of POSTUPGRADE the job won't be
        // updated as finished.
        if (this.linkedHashMap.get(Stage.POSTUPGRADE) == StageStatus.NOT_STARTED) {
            updateStage(Stage.POSTUPGRADE);
            execHelper2 = () -> this.wrapper.executePostUpgrade();
            apply2(Stage.POSTUPGRADE, execHelper2);
        }

        // Runs even when every stage was skipped on restart, so the service delete or database
        // restart always happens at the end.
        if (Constants.IS_WINDOWS) {
            deleteWindowsService();
        } else {
            updateMessage(AppContext.lang.entxt("RESTARTING_DB"));
            database.restartDB();
        }

        // Job is finished
        updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED,
                AppContext.lang.entxt("DISPATCHER_FINISHED", uc.getDbName()));
        updateMessage(AppContext.lang.entxt("FINISH_JOB", getJob().getJobId()));

        logger.info(AppContext.lang.entxt("DISPATCHER_FINISHED", uc.getDbName()));
    }

    /**
     * Delete deployment service (Windows only)
     * @throws AutoUpgException
     */
    void  deleteWindowsService() throws AutoUpgException {
        DispatcherHelperEngine.deleteService(new DispatcherHelper.DispatcherHelperBuilder()
                .db(this.database).uc(this.uc).logger(this.logger).job(getJob().getJobId()).build());
    }

    void createWindowsService() throws AutoUpgException {
        DispatcherHelperEngine.createServiceUpgradeMode(new DispatcherHelper.DispatcherHelperBuilder()
                .db(this.database).uc(this.uc).logger(this.logger).job(getJob().getJobId()).build());
    }

    void startWindowsService() throws AutoUpgException {
        DispatcherHelperEngine.startService(new DispatcherHelper.DispatcherHelperBuilder()
                .db(this.database).uc(this.uc).logger(this.logger).job(getJob().getJobId()).build());
    }

    /**
     * Run the prechecks analysis
     * @throws AutoUpgException
     */
    public void executeAnalyze() throws AutoUpgException {
        this.wrapper.executeDbChecks(Stage.PRECHECKS);
    }

    /**
     * Execute Deploy upgrade
     *
     * @param isFirstExecution - true/false if first time done
     * @param upgrade - type of command to execute
     * @throws AutoUpgException
     */
    @SuppressWarnings("unused")
    public void executeDeployUpgrade(boolean isFirstExecution, String upgrade) throws AutoUpgException {

        ExecHelper2 execHelper2 = null;
        ExecHelper<Stage> execHelper = null;
        // Left at POSTUPGRADE and unused, as are the upgrade string and execHelper initialisers.
        Stage stage = Stage.POSTUPGRADE;
        boolean isPfileCopied;

        this.whichDeployMode = upgrade;
        cleanLinkedHashMap(isFirstExecution);

        // Used to re-start deployment service
        if (Constants.IS_WINDOWS) {
            createWindowsService();
        }

        // Execute parameterless callables

        // DBUPGRADE
        if (this.linkedHashMap.get(Stage.DBUPGRADE) == StageStatus.NOT_STARTED) {
            execHelper2 = () -> this.wrapper.executeDbUpgrade();
            updateStage(Stage.DBUPGRADE);
            apply2(Stage.DBUPGRADE, execHelper2);

            // DB Restart
            updateMessage(AppContext.lang.entxt("RESTARTING_DB"));
            dbOpenForUpgrade();
        }

        // copy pfile for TZ upgrade
        isPfileCopied = DispatcherOSHelper.copyPfile(duringUpgradePfileSourcePath,
                pfileForTZUpgTargetPath, duringUpgradePfile, uc, logger);

        // POSTCHECKS
        if (this.linkedHashMap.get(Stage.POSTCHECKS) == StageStatus.NOT_STARTED) {
            execHelper = (st) -> this.wrapper.executeDbChecks(st);
            updateStage(Stage.POSTCHECKS);
            apply(Stage.POSTCHECKS, execHelper);

            // get the file name of checklist and add it to job context info
            final String checkListFile = this.wrapper.getCheckListFile();
            addJobContext("checkListFile".toUpperCase(), checkListFile);
        }

        // POSTFIXUPS
        if (this.linkedHashMap.get(Stage.POSTFIXUPS) == StageStatus.NOT_STARTED) {
            execHelper = (st) -> this.wrapper.executeFixups(st);
            updateStage(Stage.POSTFIXUPS);
            final String checkListFile = getJob().getJobContext("checkListFile".toUpperCase());
            if (checkListFile != null) {
                this.wrapper.setCheckListFile(checkListFile);
            } else {
                logger.warn(AppContext.lang.entxt("INVALID_VALUE", "checkListFile from job object", "null"));
            }
            apply(Stage.POSTFIXUPS, execHelper);
        }

        // delete pfile used for TZ upgrade
        if (isPfileCopied) {
            DispatcherOSHelper.removePfileAfterDbUpgrade(pfileForTZUpgTargetPath, uc, logger);
        }


        if (Constants.IS_WINDOWS) {
            deleteWindowsService();
        }

        logger.info(AppContext.lang.entxt("DISPATCHER_FINISHED", uc.getDbName()));
        updateMessage(AppContext.lang.entxt("FINISH_JOB", getJob().getJobId()));

        // The returned job is discarded.
        getJob();
    }

    void setStage(String stage) {
        stag = stage;
    }

    public String getStage() {
        return stag;
    }

    /**
     * Used to kill the current execution (call wrapper.killTask)
     * @throws AutoUpgException
     */
    public void killStage() throws AutoUpgException {
        try {
            String stage = getJob().getStage();
            this.wrapper.killTask(stage);
        } catch (Exception e) {
            // The cause is appended after "#" as text; the original exception is not chained.
            throw new AutoUpgException(Constants.ERROR1602 + "#" + e);
        }
    }

    /**
     * Functional Interface to invoke with parameter {@link ExecHelper}.apply()
     * @param stage - stage containing method to apply
     * @param functorWithParameter - functional interface to register with the given target.
     * @throws AutoUpgException
     */
    public void apply(Stage stage, ExecHelper<Stage> functorWithParameter)
            throws AutoUpgException {

        // RUNNING is recorded before the stage body, so a crash leaves the job showing this stage,
        // which the next run's cleanLinkedHashMap resumes from.
        updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
        logger.info(AppContext.lang.entxt("EXECUTING_JOB", stage.name()));

        // If this throws, the stage stays NOT_STARTED and the current-stage name is not updated.
        functorWithParameter.apply(stage);

        updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, " ");
        logger.info(AppContext.lang.entxt("FINISH_JOB", stage.name()));

        // The map entry and the stag field change only after the stage body succeeds.
        setStage(removeStage(stage));
    }

    /**
     * Functional Interface without parameter
     * @param stage - A function to apply to this target
     * @param functorWithoutParameter - {@link ExecHelper2}
     * @throws AutoUpgException
     */
    public void apply2(Stage stage, ExecHelper2 functorWithoutParameter)
            throws AutoUpgException {

        // Same sequence as apply, for stage bodies that take no argument.
        updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
        logger.info(AppContext.lang.entxt("EXECUTING_JOB", stage.name()));

        functorWithoutParameter.apply2();

        updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, " ");
        logger.info(AppContext.lang.entxt("FINISH_JOB", stage.name()));

        setStage(removeStage(stage));
    }

    /**
     * After upgrade to target database version the database must be restarted
     * and opened in upgrade mode using the during upgrade pfile.
     */
    void dbOpenForUpgrade() throws AutoUpgException {
        // database details
        String dbName = uc.getDbName().toLowerCase();
        
        String orahome = uc.getTargetHome();
        String sid = uc.getSID();
        String userName = null;
        
        // Get the temp directory path
        String tempDirPath = uc.path(Directories.TEMP_DIR.name());

        // message to log upon restart
        String msgloc = "";
        String msgeng = "";

        // return status
        int retStat = 0;
        // Same file the constructor names for the TZ copy, here as a full path under the dbupgrade
        // directory.
        String duringUpgradePfile = uc.path(Directories.DBUPGRADE_DIR.name())
                + Constants.FILE_SEP
                + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";

        // Only used in the failure reason so the user is pointed at the upgrade log.
        String dispUserLog = uc.path(Directories.JOB_DIRECTORY.name()) + Constants.FILE_SEP +
                "dbupgrade_" + getJob().getLogExtension() + "_user.log";

        // get the path of status directory.
        String statusDir = uc.path(Directories.STATUS_DIR.name());

        // Any nonzero return counts as failure; only zero continues.
        retStat = database.dbOpenForUpgrade(duringUpgradePfile);
        // Process the result
        if (retStat != 0) {
            msgeng = AppContext.lang.entxt("DBOPEN_FAILED", dbName, "");
            msgloc = AppContext.lang.txt("DBOPEN_FAILED", dbName, "");
            logger.error(msgeng, msgloc);

            try {
                // The stage outcome is written as failed with manual action required before the
                // error is raised.
                manageStatus.writeJsonStatus(dbName, getJob().getStage(), 1,
                        null, AppContext.lang.txt("DEPLOYUPG_REASON", AppContext.lang.txt("FAILED"), "[" + dispUserLog + "]"),
                        AppContext.lang.txt("MANUAL"), AppContext.lang.txt("RETURN_ERROR"), false, "");
            } catch (UpgException e) {
                // A failure to write the status file is only logged, so ERROR1401 below is still
                // thrown.
                msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.entxt("CONTINUE"));
                msgloc = AppContext.lang.txt("ERROR_WRITING_FILE", e.getMessage(), AppContext.lang.txt("CONTINUE"));
                logger.warn(msgeng, e, msgloc);
            }

            throw new AutoUpgException(Constants.ERROR1401);
        }

        msgeng = AppContext.lang.entxt("DBOPEN_UPGRADE_OKAY", dbName);
        logger.info(msgeng);

    }
}
