package oracle.upgrade.autoupgrade.clonepdb;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commons.context.Version;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;

/**
 * A task that refreshes a cloned pluggable database and reports the progress of the refreshes.
 */

public class DatabaseMigrationTask extends BackBone implements Runnable, Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final String sqlRefresh;
    private final ClonedDB clonedDB;
    private final SimpleState state;
    private final AtomicBoolean refreshInProgress;
    private final AtomicBoolean interrupted;
    private int currentProgress;
    private final int step;

    /**
     * In order to calculate the progress of a database clone operation, we need three elements (at least) :
     * 1) The percentage we want to add each time the method refreshPDB is executed.
     * 2) The starting percentage
     * 3) The shared object (model, so to say) that will keep the values of the progress.
     * @param jobId current job id.
     * @param sql an instance of executesql used to run the refresh statements.
     * @param clonedDB an instance containing the name of the database we are refreshing.
     * @param logger an instance to log messages and references to the operations.
     * @param totalOfRefreshes total of refreshes we can perform.
     * @param state progress state that will keep track of the progress of the refreshes.
     */
    DatabaseMigrationTask(int jobId, ExecuteSql sql, ClonedDB clonedDB, UpgLogger logger, long totalOfRefreshes, SimpleState state) {
        super(jobId);
        this.sql = sql;
        this.state = state;
        this.clonedDB = clonedDB;
        this.sqlRefresh = String.format("ALTER PLUGGABLE DATABASE %s REFRESH;", clonedDB.getName());
        this.logger = logger;
        double max = 100.0d;
        // When totalOfRefreshes is 0 this is infinity and rounds to Long.MAX_VALUE, so step and
        // currentProgress take extreme int values. The clamps below still keep the reported
        // progress within 0..90.
        double stepDouble = (max / totalOfRefreshes);
        // The step is never below 1, even when more than 100 refreshes fit.
        stepDouble = Math.max(Math.round(stepDouble), 1L);
        this.step = (int) stepDouble;
        // Starts two steps below zero, so the first two refreshes report 0%. For example, 10
        // refreshes give a step of 10 and progress of 0, 0, 10, 20 and so on.
        this.currentProgress = -2 * this.step;
        this.refreshInProgress = new AtomicBoolean(false);
        this.interrupted = new AtomicBoolean(false);
    }

    @Override
    public void run() {
        try {
            refreshPDB(false);
        } catch (Exception e) {
            logger.warn(lang.entxt("UNEXPECTED_ERR", e));
        }
    }

    public void refreshPDB(boolean isLastRefresh) throws SQLException {
        // Refreshes are skipped entirely for databases older than 12.2.
        if (UpgradeUtilities.cmpVersions(clonedDB.getDbVersion(), Version.V122) < 0) {
            logger.info(lang.entxt("PRO_M9"));
            return;
        }
        // If we are NOT on the last call and we are interrupted, stop now.
        if (interrupted.get() && !isLastRefresh) {
            return;
        }
        logger.info(lang.entxt("START"));
        refreshInProgress.set(true);
        // Before starting the calculations, we add the new step, and bound the values, so we don't go out of bounds.
        currentProgress += step;
        // The progress is kept between 0 and 90.
        currentProgress = Math.max(currentProgress, 0);
        currentProgress = Math.min(currentProgress, 90);
        LocalDateTime start = LocalDateTime.now();
        try {
            sql.simpleQuery(this.sqlRefresh);
        } catch (SQLException e) {
            logger.warn(e.getMessage(), e);
            throw e;
        } finally {
            //Last message for the progress report on the last refresh.
            if (isLastRefresh) {
                logger.info(lang.entxt("PRO_M10", clonedDB.getName()));
            }
            LocalDateTime end = LocalDateTime.now();
            logger.info(lang.entxt("PRO_M5", clonedDB.getName(), start.until(end, ChronoUnit.SECONDS)));
            updateMessage(lang.entxt("PRO_M4", clonedDB.getName()));
            //Update the progress state and the runtime.
            state.updateProgress(this.currentProgress);
            progress.updateProgressPercentage(this.currentProgress);
            pulse();
            refreshInProgress.set(false);
        }
        logger.info(lang.entxt("END"));
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        interrupted.set(true);
        // Wait until a refresh in progress finishes.
        while (refreshInProgress.get()) {
            logger.info(lang.entxt("PRO_M7"));
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (@SuppressWarnings("java:S2142") InterruptedException ie) {
                logger.warn(ie.getMessage(), ie);
                Thread.currentThread().interrupt();
            }
        }
        sql.stopAllSql();
        logger.info(lang.entxt("END"));
    }
}
