/*
 * Keeps one cloned pluggable database refreshed until the job start time. In the REFRESHPDB stage
 * it then runs a final refresh and switches the clone's refresh mode to none. Each instance owns a
 * log file named after the clone, a single-thread scheduler, and an SQL executor on the target
 * CDB. A refreshing instance schedules a DatabaseMigrationTask at the link's refresh rate and
 * blocks in waitUntilStartTime; a non-refreshing one skips that. stopNow stops the task, shuts the
 * scheduler down and releases the latch, which ends the wait.
 */
package oracle.upgrade.autoupgrade.clonepdb;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG4013;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class PDBRefreshOperation extends BackBone implements Callable<Void>, Stoppable {

    private final Language lang = Language.getInstance();
    private final ClonedDB clonedDB;
    private final UpgradeConfig uc;
    private final UpgLogger stageLogger;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final boolean refreshInstance;
    private final ScheduledExecutorService ses;
    private DatabaseMigrationTask databaseMigrationTask = null;
    private final boolean isRefreshStage;
    /**
     * Count of one; only stopNow counts it down, and that is what lets waitUntilStartTime return
     * early.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    private PDBRefreshOperation(int jobId, ClonedDB clonedDB, UpgradeConfig uc, UpgLogger logger, boolean refreshInstance) {
        super(jobId);
        this.refreshInstance = refreshInstance;
        this.clonedDB = clonedDB;
        this.stageLogger = logger;
        this.uc = uc;
        String pdbRefreshLog = "refresh_pdb_" + clonedDB.getName() + ".log";
        // Separate log per clone; call closes it in its finally block.
        this.logger = UpgradeUtilities.createNonSharedLogger(uc.path(UpgradeDirectory.CLONEPDB_DIR.name()), pdbRefreshLog, uc.getDbName());
        this.ses = Executors.newSingleThreadScheduledExecutor(UpgradeUtilities.threadPoolFactory("clone-rz-" + clonedDB.getName()));
        this.sql = ExecuteSql.execFromTargetCDB(this.logger, uc);
        // The stage is read once here, so a later stage change does not affect this instance.
        this.isRefreshStage = this.getJob().getStage() == Stage.REFRESHPDB;
    }

    public static PDBRefreshOperation newRefreshInstance(int jobId, ClonedDB clonedDB, UpgradeConfig uc, UpgLogger logger) {
        return new PDBRefreshOperation(jobId, clonedDB, uc, logger, true);
    }

    public static PDBRefreshOperation newNonRefreshInstance(int jobId, ClonedDB clonedDB, UpgradeConfig uc, UpgLogger logger) {
        return new PDBRefreshOperation(jobId, clonedDB, uc, logger, false);
    }

    @Override
    public Void call() throws AutoUpgException, SQLException {
        this.logger.info(this.lang.entxt("START"));
        // Clone-only links need no refresh at all, so nothing is scheduled or stored.
        if (clonedDB.getDbLink().isCloneOnly()) {
            return null;
        }
        SimpleState state = SimpleState.newInstance();
        // Progress state is stored under the clone's name, so each clone reports its own progress.
        saveToConName(clonedDB.getName(), ContextValues.progress_clonedb, state);
        stageLogger.info(lang.entxt("PRO_M1", clonedDB.getName(), uc.getSID()));
        long secondsBetweenEachRefresh = clonedDB.getDbLink().getRefreshRate();

        logger.info(lang.entxt("PRO_M3", clonedDB.getName(), String.valueOf(secondsBetweenEachRefresh)));

        try {
            long secondsUntilStartTime = LocalDateTime.now().until(job.getStartTime(), ChronoUnit.SECONDS);
            // Number of refreshes that fit before the job start time.
            long totalOfRefreshes = secondsUntilStartTime / secondsBetweenEachRefresh;
            databaseMigrationTask = new DatabaseMigrationTask(getJob().getJobId(), sql, clonedDB, logger, totalOfRefreshes, state);
            // For a refresh instance we schedule the refresh to run every x seconds.
            if (this.refreshInstance) {
                logger.info(lang.entxt("MA_M21", clonedDB.getName(), job.getStartTime().toString(), secondsBetweenEachRefresh));
                // The first refresh runs immediately. At a fixed rate, a refresh that outlasts the
                // period delays the next one rather than overlapping it.
                ses.scheduleAtFixedRate(databaseMigrationTask, 0, secondsBetweenEachRefresh, TimeUnit.SECONDS);
                // We wait until start time
                waitUntilStartTime();
            } else {
                logger.info(lang.entxt("MA_M20", clonedDB.getName()));
            }
            // Outside REFRESHPDB no final refresh or mode change happens. A refreshing instance
            // only gets here after the wait ends, which outside that stage needs stopNow.
            if (!isRefreshStage) {
                stageLogger.info(lang.entxt("PRO_M2", clonedDB.getName(), uc.getSID()));
                return null;
            }
            // Marked as the last refresh, so it runs even though stopNow has already set the
            // task's interrupted flag.
            databaseMigrationTask.refreshPDB(true);
            // Only after the final refresh succeeds is the refresh mode set to none; a failing
            // final refresh throws SQLException and skips this.
            stopRefresh();
            state.updateProgress(100);
            progress.updateProgressPercentage(100);
            stageLogger.info(lang.entxt("PRO_M2", clonedDB.getName(), uc.getSID()));
        } finally {
            logger.info(this.lang.entxt("STOP"));
            this.logger.stopLogger();
        }
        return null;
    }

    /**
     * Sets the clone's refresh mode to NONE and logs the statement output. An SQL failure is
     * rethrown as UPG4013.
     */
    public void stopRefresh() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        try {
            String stopRefreshSQL = String.format("ALTER PLUGGABLE DATABASE %s REFRESH MODE NONE;", clonedDB.getName());
            logger.info(stopRefreshSQL);
            List<String> out = sql.quickSQL(stopRefreshSQL);
            logger.info(String.join(Constants.NEW_LINE, out));
        } catch (SQLException err) {
            throw new UPG4013(err);
        }
        logger.info(lang.entxt("END"));
    }

    private void waitUntilStartTime() {
        while (true) {
            // The loop keeps waiting while the start time lies ahead, or always outside
            // REFRESHPDB. Outside that stage it leaves only through the latch or an interrupt.
            if (LocalDateTime.now().isBefore(job.getStartTime()) || !isRefreshStage) {
                try {
                    // Waits up to 5 seconds. A timeout refreshes the minutes-left message and
                    // pulses the job; a released latch ends the loop.
                    if (!latch.await(5, TimeUnit.SECONDS)) {
                        if (isRefreshStage) {
                            // Whole minutes are truncated, so 9 minutes 59 seconds shows as 9.
                            long minutes = LocalDateTime.now().until(job.getStartTime(), ChronoUnit.MINUTES);
                            updateMessage(lang.txt("PRO_M6", minutes));
                        }
                        pulse();
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.warn(e.getMessage(), e);
                    break;
                }
            } else {
                // Once the start time is reached in REFRESHPDB, periodic refreshes are stopped
                // here before call runs the final refresh.
                stopNow();
                break;
            }
        }
    }

    @SuppressWarnings({"java:S108", "java:S2142"})
    @Override
    public void stopNow() {
        stageLogger.info(lang.entxt("START"));
        if (this.databaseMigrationTask != null) {
            this.databaseMigrationTask.stopNow();
        }
        // Graceful shutdown: a refresh already running finishes, but no further periodic run
        // starts.
        ses.shutdown();
        // Releases waitUntilStartTime even when this is called from another thread.
        latch.countDown();
        try {
            int maxWait = 30;
            logger.info(lang.entxt("PRO_M8", maxWait));
            // Waits at most 30 minutes for the scheduler thread to end; the logged status is false
            // if it timed out.
            boolean status = ses.awaitTermination(maxWait, TimeUnit.MINUTES);
            logger.info(lang.entxt("LOG_ONE_VALUE", status));
        } catch (InterruptedException e) {
            logger.warn(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
        stageLogger.info(lang.entxt("END"));
    }

}
