package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.actions.DatapatchRollback;
import oracle.upgrade.autoupgrade.utils.rollback.actions.RevertAfterAction;
import oracle.upgrade.autoupgrade.utils.rollback.actions.RevertBeforeAction;
import oracle.upgrade.autoupgrade.utils.rollback.db.SrvctlShutdown;
import oracle.upgrade.autoupgrade.utils.rollback.fs.CopyRemoteLogs;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Restores a job's database to where it was before the job: the revert after action, the
 * database shut down (through the cluster when the cluster manages it), then flashed back to the
 * guaranteed restore point of the job and opened with the source home, where its Windows service
 * and its cluster registration go back too (a patch run without restore point is rolled back by
 * the patch tool instead), the standby settings and the file system changes undone, the revert
 * before action and the logs of the other nodes fetched. The state of the restore is kept in the
 * restore queue.
 */
public class RestoreOrchestrator extends BackBone implements Runnable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final int jobId;
    private final Map<Integer, TaskState> restoreQueue;
    private final UpgLogger logger;

    public RestoreOrchestrator(UpgradeConfig uc, int jobId, Map<Integer, TaskState> restoreQueue, UpgLogger logger) {
        super(jobId);
        this.uc = uc;
        this.jobId = jobId;
        this.restoreQueue = restoreQueue;
        this.logger = logger;
    }

    @Override
    public void run() {
        logger.infoBoth("RESTORE_START", jobId, uc.getDbName());
        // The job is marked IN_PROGRESS before any step runs, so the queue shows it even when the
        // first step fails.
        restoreQueue.put(jobId, TaskState.IN_PROGRESS);
        updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.RUNNING, lang.txt("RO_MSG"));
        // The steps run in list order and the first failure stops the rest. The shutdown has to
        // come before restoreDatabase, which mounts the database again from the source home. Both
        // Database objects are built here, before any step runs.
        List<RestoreStep> steps = Arrays.asList(
                new RevertAfterAction(jobId, uc, logger),
                new SrvctlShutdown(jobId, uc, logger, Database.useSource(logger, uc, Stage.GRP.name()),
                        Database.useTarget(logger, uc, Stage.GRP.name())),
                this::restoreDatabase,
                new RestoreDG(jobId, uc, logger),
                new PostRestore(jobId, uc, logger),
                new RevertBeforeAction(jobId, uc, logger),
                CopyRemoteLogs.newRestoreInstance(uc, logger, jobId));
        try {
            for (RestoreStep step : steps) {
                step.runStep();
            }
        } catch (CommonException | RuntimeException e) {
            logger.error(lang.entxt("RO_FAILED", jobId, uc.getDbName(), e.getMessage()), e);
            StdUtil.errPrintln(lang.txt("RO_FAILED", jobId, uc.getDbName(), e.getMessage()));
            restoreQueue.put(jobId, TaskState.FAILED);
            updateOperationAndStatusAndMessage(Operation.STOPPED, Status.ERROR, lang.txt("RO_FAILED", jobId, uc.getDbName(), e.getMessage()));
            // A failed restore stops here, so the job is not marked restored.
            return;
        }
        restoreQueue.put(jobId, TaskState.FINISHED);
        // A restored job ends stopped and marked restored, so a later run starts it again as a
        // new job.
        addJobContext(ContextValues.restored, "YES");
        updateAllFields(Stage.SETUP, Operation.STOPPED, Status.FINISHED, lang.txt("RO_DONE", jobId, uc.getDbName()));
        logger.infoBoth("RO_DONE", jobId, uc.getDbName());
        StdUtil.println(lang.txt("RO_DONE", jobId, uc.getDbName()));
    }

    /**
     * Flashback to the restore point of the job, or roll back of the patch run.
     */
    private void restoreDatabase() throws CommonException {
        String grpName = getJob().getGrpName(uc);
        Database target = Database.useTarget(logger, uc, Stage.GRP.name());
        Database source = Database.useSource(logger, uc, Stage.GRP.name());
        // Without a restore point there is nothing to flash back; only a patch run is undone, by
        // rolling back its patches.
        if (grpName == null) {
            if (uc.isRunRu()) {
                new DatapatchRollback(jobId, uc, logger).runStep();
            }
            return;
        }
        // Both homes are checked because the database may be open under either one.
        if (target.isDBOpen()) {
            target.shutDownDatabase();
        }
        if (source.isDBOpen()) {
            source.shutDownDatabase();
        }
        if (Constants.IS_WINDOWS) {
            // the service of the source home has to be back before the source home mounts the database
            new DispatcherHelperEngine(uc, logger, source, jobId).windowsWorkReinstate();
        }
        // On a CDB the restore point is used in the root; a non-CDB passes no container.
        String conName = uc.isCdb() ? Constants.CDBROOT : null;
        String beforePfile = PFileLocation.getBeforePFileLocation(uc);
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        try {
            logger.info(lang.entxt("RO_MOUNT", beforePfile));
            // The database is mounted from the source home with the pfile saved before the job, so
            // it starts with its earlier settings.
            sql.quickSQL("STARTUP MOUNT PFILE='" + beforePfile + "';");
            new UpgradeGrp(uc, logger, getJob(), true).restoreGRP(conName);
            // A database flashed back has to open with RESETLOGS.
            sql.quickSQL(conName, "ALTER DATABASE OPEN RESETLOGS;");
        } catch (SQLException e) {
            // Only the SQL error's message is kept.
            throw new AutoUpgException(e.getMessage());
        }
        logger.infoBoth("GRP_RECOVER_SUCCESSFUL", conName, grpName);
        // The cluster registration is moved back to the source home only when the cluster manages
        // the database.
        if (uc.getRACInfo().isRegisteredOnSrvctl()) {
            DispatcherHelperEngine.downgradeRACSource(new DispatcherHelper.DispatcherHelperBuilder().db(source).uc(uc)
                    .logger(logger).job(jobId).stage(Stage.GRPRESTORE.name()).build());
        }
    }
}
