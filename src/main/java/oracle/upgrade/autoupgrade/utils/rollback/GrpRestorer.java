/*
 * Rolls a database back to its guaranteed restore point, as a Runnable that drives one job through
 * a fixed sequence of phases. run() reads the job from the shared jobs table and checks whether
 * the instance is up under the source or the target home. It then aborts a still-running job
 * through prepareJob before touching the database. Next it shuts down whichever instance is open,
 * starts the service on Windows, mounts from the source home with the saved pfile, confirms the
 * restore point exists, flashes back, opens with resetlogs and finally restarts normally. Each
 * phase updates the shared work queue and the Job's message and details, and a failed phase sets
 * FAILED and returns, skipping the rest.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.io.File;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.jobManager.AbortJob;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.commons.pojo.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.commons.pojo.tracing.Status;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Restores a database to its guaranteed restore point.
 * First, the GRP restore checks whether the database is open and if it is
 * open from the source home or from the target home.
 * Depending on this it will make updates into the workqueue, as well as
 * guidance in the different loggers.
 * Once it is known which binaries are open, the running job is aborted and
 * the restore waits until the abort is done.
 * This operation runs in state preparing.
 * After that, the state is set to in_progress.
 * The database is then shut down and restarted as mount from the source
 * binaries.
 * Then GRP detection will kick in and the restore point will be applied
 * to the database.
 * The last phases will open the database and finish the work.
 */
public final class GrpRestorer implements Runnable {

    /**
     * Configuration of the database being restored; supplies its name, SID, temp directory and
     * whether it is a CDB.
     */
    private final UpgradeConfig uc;
    private final int jobId;
    private final UpgLogger logger;
    /**
     * Shared map of jobs keyed by id; run() expects an entry for jobId and changes that Job as the
     * phases progress.
     */
    private final Map<Integer, Job> jobsTable;
    /**
     * Shared map where this restore publishes its TaskState for jobId: PREPARING, then
     * IN_PROGRESS, then FINISHED or FAILED.
     */
    private final Map<Integer, TaskState> workQueue;
    /**
     * Used only to build the AbortJob that stops a job still running when the restore begins.
     */
    private final Map<String, AutoUpgDispatcher> dispatchersTable;

    /**
     * Handles to the same database under the source and target homes, both tagged with the GRP
     * stage; which one is probed depends on the job's stage.
     */
    private final Database dbSource;
    private final Database dbTarget;

    public GrpRestorer(UpgradeConfig uc,
                       int jobId,
                       Map<Integer, Job> jobsTable,
                       Map<Integer, TaskState> workQueue,
                       Map<String, AutoUpgDispatcher> dispatchersTable,
                       UpgLogger logger) {
        this.uc = uc;
        this.jobId = jobId;
        this.logger = logger;
        this.jobsTable = jobsTable;
        this.workQueue = workQueue;
        this.dispatchersTable = dispatchersTable;

        this.dbSource = Database.useSource(logger, uc, Stage.GRP.name());
        this.dbTarget = Database.useTarget(logger, uc, Stage.GRP.name());
    }

    @Override
    public void run() {

        logger.info(AppContext.lang.entxt("RESTORE_START",
                jobId, uc.getDbName()
        ), AppContext.lang.txt("RESTORE_START",
                jobId, uc.getDbName()
        ));

        logger.info(AppContext.lang.entxt("DETERMINING_DB_BIN_MSG",
                jobId, uc.getDbName()
        ));
        boolean dbUpWithTargetHome = false;
        boolean dbUpWithSourceHome = false;

        // The stage decides which home is probed. For DBUPGRADE, POSTCHECKS, POSTFIXUPS or
        // POSTUPGRADE only the target is checked, and for any other stage only the source, so the
        // other flag stays false.
        Job job = jobsTable.get(jobId);

        // Find stages related to target
        if (Arrays.asList(
                Stage.DBUPGRADE.name(), Stage.POSTCHECKS.name(),
                Stage.POSTFIXUPS.name(), Stage.POSTUPGRADE.name()).contains(job.getStage())) {
            dbUpWithTargetHome = dbTarget.isDBOpen();
        } else {
            dbUpWithSourceHome = dbSource.isDBOpen();
        }
        logger.info(AppContext.lang.entxt("DBUP_SOURCE",
                dbUpWithSourceHome, jobId, uc.getDbName()
        ));
        logger.info(AppContext.lang.entxt("DBUP_TARGET",
                dbUpWithTargetHome, jobId, uc.getDbName()
        ));

        logger.info(AppContext.lang.entxt("DB_INV_STATE_CHECK",
                jobId, uc.getDbName()
        ));
        // Stops if the database reports being open from both homes; the work queue is not changed
        // on this path.
        if (dbUpWithSourceHome && dbUpWithTargetHome) {
            logger.error(AppContext.lang.entxt("DB_INV_STATE",
                    jobId, uc.getDbName()
            ));
            return;
        }

        // PREPARING is published before the abort, so observers can see the restore has started
        // while prepareJob waits.
        logger.info(AppContext.lang.entxt("DB_RESTORE_UPDATE", jobId, TaskState.PREPARING));
        this.workQueue.put(jobId, TaskState.PREPARING);
        job.pulse();
        job.setMessage("GRP prep");
        job.setDetails(AppContext.lang.entxt("REST_PREPARING"));
        // Prepare by aborting the upgrade
        if (prepareJob(job) == true) {

            logger.info(AppContext.lang.entxt("DB_RESTORE_UPDATE", jobId, TaskState.IN_PROGRESS));
            this.workQueue.put(jobId, TaskState.IN_PROGRESS);
            job.pulse();
            job.setMessage("Restore phase#1");
            job.setDetails(AppContext.lang.entxt("REST_PHASE_1", " ", " "));
            logger.info(AppContext.lang.entxt("REST_PHASE_1", jobId, "[" + uc.getDbName() + "]"));
            // if run from target home might need to shutdown
            if (dbUpWithTargetHome == true) {
                // A target-home instance must be down before the source home can mount the
                // database. If the shutdown fails and the instance is still open, the job fails
                // here.
                if (shutdownThisDB(dbTarget) == false) {
                    job.pulse();
                    job.setDetails(AppContext.lang.entxt("REST_PHASE_1_ERR", " ", " "));
                    logger.error(AppContext.lang.entxt("REST_PHASE_1_ERR", jobId, "[" + uc.getDbName() + "]"));
                    this.workQueue.put(jobId, TaskState.FAILED);
                    return;
                }
            }

            job.pulse();
            job.setMessage("Restore phase#2");
            job.setDetails(AppContext.lang.entxt("REST_PHASE_2", " ", " "));
            logger.info(AppContext.lang.entxt("REST_PHASE_2", jobId, "[" + uc.getDbName() + "]"));
            // If run from source home, might need to shutdown
            if (dbUpWithSourceHome == true) {
                // The source-home instance is also shut down, so the later startup mount begins
                // from a stopped database.
                if (shutdownThisDB(dbSource) == false) {
                    job.pulse();
                    job.setDetails(AppContext.lang.entxt("REST_PHASE_2_ERR", " ", " "));
                    logger.error(AppContext.lang.entxt("REST_PHASE_2_ERR", jobId, "[" + uc.getDbName() + "]"));
                    this.workQueue.put(jobId, TaskState.FAILED);
                    return;
                }
            }

            job.pulse();
            job.setMessage("Restore phase#3");
            job.setDetails(AppContext.lang.entxt("REST_PHASE_3", " ", " "));
            logger.info(AppContext.lang.entxt("REST_PHASE_3", jobId, "[" + uc.getDbName() + "]"));
            // On Windows the database service is started before the mount. If that fails, the job
            // is marked FAILED without attempting startup.
            if (Constants.IS_WINDOWS) {
                if(!startWindowsService()) {
                    job.setDetails(AppContext.lang.entxt("REST_PHASE_3_ERR_1", " ", " "));
                    logger.info(AppContext.lang.entxt("REST_PHASE_3_ERR_!"));
                    this.workQueue.put(jobId, TaskState.FAILED);
                    return;
                }
            }
            
            // Start up the database with the source
            startUpDBWithSourceHome();

            job.pulse();
            job.setMessage("Restore phase#4");
            job.setDetails(AppContext.lang.entxt("REST_PHASE_4", " ", " "));
            logger.info(AppContext.lang.entxt("REST_PHASE_4", jobId, "[" + uc.getDbName() + "]"));
            // Check GRP is there
            if (reviewGRPStatus() == false) {
                job.pulse();
                job.setDetails(AppContext.lang.entxt("REST_PHASE_4_ERR", " ", " "));
                logger.info(AppContext.lang.entxt("REST_PHASE_4_ERR", jobId, "[" + uc.getDbName() + "]"));
                this.workQueue.put(jobId, TaskState.FAILED);
                return;
            }

            job.pulse();
            job.setMessage("Restore phase#5");
            job.setDetails(AppContext.lang.entxt("REST_PHASE_5", " ", " "));
            logger.info(AppContext.lang.entxt("REST_PHASE_5", jobId, "[" + uc.getDbName() + "]"));
            // Now flashback with this point
            if (executeRestore() == false) {
                job.pulse();
                job.setDetails(AppContext.lang.entxt("REST_PHASE_5_ERR", " ", " "));
                logger.error(AppContext.lang.entxt("REST_PHASE_5_ERR", jobId, "[" + uc.getDbName() + "]"));
                this.workQueue.put(jobId, TaskState.FAILED);
                return;
            }

            job.pulse();
            job.setMessage("Restore phase#6");
            job.setDetails(AppContext.lang.entxt("REST_PHASE_6", " ", " "));
            logger.info(AppContext.lang.entxt("REST_PHASE_6", jobId, "[" + uc.getDbName() + "]"));
            // Open the database from source
            if (openDatabase(dbSource) == false) {
                job.pulse();
                job.setDetails(AppContext.lang.entxt("REST_PHASE_6_ERR", " ", " "));
                logger.error(AppContext.lang.entxt("REST_PHASE_6_ERR", jobId, "[" + uc.getDbName() + "]"));
                this.workQueue.put(jobId, TaskState.FAILED);
                return;
            }

            // Mark the job as restored
            this.workQueue.put(jobId, TaskState.FINISHED);
            job.pulse();
            job.setStage(Stage.SETUP.name());
            job.setOperation(Operation.PREPARING.name());
            job.setStatus(Status.FINISHED.name());
            job.setMessage("DB restored");
            job.setDetails(AppContext.lang.entxt("REST_FINISHED", " ", " "));
            job.setEndTime(null);
            job.setMonitored(false);
            logger.info(AppContext.lang.entxt("REST_FINISHED", jobId, "[" + uc.getDbName() + "]"));
        } else {
            // Reached when the abort wait timed out or was interrupted; prepareJob has already put
            // FAILED, and it is put again here alongside the user-facing details.
            job.pulse();
            job.setDetails(AppContext.lang.entxt("REST_PREPARING_ERR", " ", " "));
            logger.error(AppContext.lang.entxt("REST_PREPARING_ERR", jobId, "[" + uc.getDbName() + "]"));
            this.workQueue.put(jobId, TaskState.FAILED);
        }
    }

    /**
     * Prepares the job for restoration work. A running job is aborted and the
     * restore waits until it reports the aborted state or the wait limit is hit.
     */
    private boolean prepareJob(Job job) {

        String status = job.getStatus();
        // Only a RUNNING job is aborted. Any other status counts as ready, and the restore
        // proceeds at once.
        boolean jobIsRunning = status.equals(Status.RUNNING.name());
        if (jobIsRunning == false) {
            logger.info(AppContext.lang.entxt("REST_NO_ABORT", status, jobId, uc.getDbName()));
            return true;
        }

        logger.info(AppContext.lang.entxt("REST_ABORT", jobId, job.getStage(),
                job.getOperation(), job.getStatus(), uc.getDbName()));

        // Run the abort job
        try {
            AbortJob abortJob = new AbortJob(jobId, dispatchersTable, logger);
            // The abort is requested once; the loop below polls the Job's status rather than the
            // abort call.
            abortJob.abortJobNo();

            // waits until aborted, unless the limit is reached
            LocalDateTime startTime = LocalDateTime.now();
            // Each pass sleeps five seconds and then compares the elapsed seconds to 300. For
            // example, after about 61 passes roughly 305 seconds have passed, and since 305 > 300
            // the wait ends with an exception. This happens even if the status has just become
            // aborted, because this check runs before the loop condition.
            final short WAIT_LIMIT = 300; // 5 minutes
            do {

                logger.info(AppContext.lang.entxt("REST_ABORT_WAIT", jobId, uc.getDbName()));
                Thread.sleep(5000);
                status = job.getStatus();

                // Check time to possibly skip the wait
                long secondsPassed = startTime.until(LocalDateTime.now(), ChronoUnit.SECONDS);

                logger.info(AppContext.lang.entxt("REST_ABORT_UPDATE", jobId, uc.getDbName(), status, secondsPassed, WAIT_LIMIT));

                if (secondsPassed > WAIT_LIMIT) {
                    throw new InterruptedException("Wait limit threshold reached for abortion of job " + jobId + "[ " + uc.getDbName() + "]");
                }

                logger.info(AppContext.lang.entxt("REST_ABORT_ITER", jobId, uc.getDbName()));
            } while (status.equalsIgnoreCase("aborted") == false);
            logger.info(AppContext.lang.entxt("REST_WAIT_DONE", jobId, uc.getDbName()));
            return true;
        } catch (InterruptedException e) {
            this.workQueue.put(jobId, TaskState.FAILED);
            logger.error(AppContext.lang.entxt("REST_ABORT_INTERRUPT", jobId, uc.getDbName()), e);
        }
        return false;
    }

    /**
     * Shuts down the database. Returns false only if the shutdown failed and
     * the database is still open.
     */
    private boolean shutdownThisDB(Database db) {

        try {
            logger.info(AppContext.lang.entxt("REST_SHUTDOWN", jobId, uc.getDbName()));
            db.shutDownDatabase();
        } catch (AutoUpgException e) {
            // After a failed shutdown the instance is probed again. If it is still open, the
            // failure is reported on the log and on standard error and false is returned. If it is
            // down, the error is logged as a warning and treated as success.
            boolean dbUpWithTargetHome = db.isDBOpen();
            if (dbUpWithTargetHome == true) {
                logger.error(AppContext.lang.entxt("REST_SHUTDOWN_IGN_ERR", jobId, jobId, uc.getDbName()), e);
                System.err.println(AppContext.lang.txt("REST_SHUTDOWN_IGN_ERR", jobId, jobId, uc.getDbName()));
                return false;
            }
            logger.warn(AppContext.lang.entxt("REST_SHUTDOWN_CON_ERR",
                    jobId, uc.getDbName()
            ), e);
        }
        return true;
    }

    /**
     * Starts the database as mounted with the source home
     */
    private void startUpDBWithSourceHome() {

        logger.info(AppContext.lang.entxt("REST_STARTUP", jobId, uc.getDbName()));
        // The pfile path is the temp directory, a separator, the before-upgrade prefix, the SID
        // and ".ora". For SID ORCL that is the temp directory followed by the prefix and ORCL.ora.
        String beforeUpgPFile = uc.path(Directories.TEMP_DIR.name()) + File.separator
                + PFileScope.BEFORE_UPGRADE.getFileNamePrefix()
                + uc.getSID() + ".ora";
        logger.info(AppContext.lang.entxt("REST_STARTUP_OPEN", jobId, uc.getDbName()));
        dbSource.dbStartupMount(beforeUpgPFile);
    }

    /**
     * Tests if the guaranteed restore point exists
     */
    private boolean reviewGRPStatus() {

        logger.info(AppContext.lang.entxt("REST_GRP", jobId, uc.getDbName()));
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        // The restore point name is a fixed prefix followed by the database name, so it matches
        // only a restore point created under that exact name.
        String rName = "AUTOUPGRADE_221145114461854_" + uc.getDbName();
        String query = "select count(1) from v$restore_point where name ='" + rName + "';";
        try {
            // This query always runs against CDB$ROOT through the source home, whether or not the
            // database is a CDB.
            List<String> x = sql.quickSQL("CDB$ROOT", query);
            logger.info(AppContext.lang.entxt("REST_GRP_QUERY", x.toString(), jobId, uc.getDbName()));
            // An empty result, or a first row that trims to "0", means the restore point is
            // absent. A result of ["1"] returns true, and an SQLException also ends in false.
            if (x.isEmpty() || x.get(0).trim().equals("0")) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException e) {
            logger.error(AppContext.lang.entxt("REST_GRP_ERR", jobId, uc.getDbName()), e);
        }
        return false;
    }

    /**
     * Executes the restore of the given guaranteed restore point
     */
    private boolean executeRestore() {

        Grp grp = new Grp(uc, logger, jobId, ManageStatus.getInstance());
        // A CDB is addressed through CDB$ROOT and a non-CDB through its SID; both the flashback
        // and the resetlogs open use this target.
        String conn = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
        // The restore points known to Grp are logged before the flashback, so the log shows what
        // was available.
        logger.info(AppContext.lang.entxt("REST_GRPS_FOUND", grp.getGrps().toString(), jobId, uc.getDbName()));
        try {
            logger.info(AppContext.lang.entxt("REST_ACTION", jobId, uc.getDbName()));
            // If the flashback throws AutoUpgException, the method returns false and the resetlogs
            // open below is never tried.
            grp.restoreGRP(conn);
        } catch (AutoUpgException e) {
            logger.error(AppContext.lang.entxt("REST_ACTION_ERR", conn, jobId, uc.getDbName()), e);
            return false;
        }

        // Finalize using the open resetlogs modifier
        try {
            ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
            // After a flashback the database must be opened with RESETLOGS. This leaves it open,
            // and openDatabase later restarts it.
            sql.quickSQL(conn, "alter database open resetlogs;");
            logger.info(AppContext.lang.entxt("REST_OPEN_RESET", jobId, conn));
            return true;
        } catch (SQLException e) {
            logger.error(AppContext.lang.entxt("REST_OPEN_RESET_ERR", conn, jobId, uc.getDbName()), e);
        }

        return false;
    }

    /**
     * Restarts the given database in normal open mode. It shuts the database down through
     * shutdownThisDB, which fails only if the instance stays open, then calls dbOpenNormal with
     * the same before-upgrade pfile used for the mount. dbOpenNormal reports no outcome, so once
     * the shutdown step passes this always returns true.
     */
    private boolean openDatabase(Database db) {

        logger.info(AppContext.lang.entxt("REST_OPEN", jobId, uc.getDbName()));
        // shutdown first
        if (shutdownThisDB(db) == false) {
            return false;
        }

        logger.info(AppContext.lang.entxt("REST_OPEN_START", jobId, uc.getDbName()));
        String beforeUpgPFile = uc.path(Directories.TEMP_DIR.name()) + File.separator
                + PFileScope.BEFORE_UPGRADE.getFileNamePrefix()
                + uc.getSID() + ".ora";
        db.dbOpenNormal(beforeUpgPFile);
        logger.info(AppContext.lang.entxt("REST_OPEN_DONE", jobId, uc.getDbName()));
        return true; // assume all good.
    }
    
    /**
     * Starts the windows service
     */
    private boolean startWindowsService() {
        // Starts as true and turns false only if starting the service throws AutoUpgException,
        // whose message is logged.
        boolean isServiceStarted = true;
        try {
            logger.info(AppContext.lang.entxt("STARTING_WINDOWS_REINSTATE"));
            // The service helper is built from the source database handle, the configuration, the
            // logger and the job id, so the service is started for the source home.
            DispatcherHelperEngine.startService(new DispatcherHelper.DispatcherHelperBuilder()
                    .db(dbSource)
                    .uc(uc)
                    .logger(logger)
                    .job(jobId)
                    .build());
            logger.info(AppContext.lang.entxt("FINISHING_WINDOWS_REINSTATE"));
        } catch (AutoUpgException e) {
            logger.info(AppContext.lang.entxt(
                    "COULD_NOT_REINSTATE_WINDOWS_SERVICE",
                    e.getMessage()), e);
            isServiceStarted = false;
        }
        return isServiceStarted;
    }
}
