/*
 * Watches the recovery area space of one job's database and reports on the job when it runs low.
 * The constructor decides once, from the database log mode, whether monitoring applies. Each
 * runDBMonitors call then fetches limit and usage, and analyzeData flags the job. The flag and
 * saved detail text persist between calls, so a later call with lower usage can clear exactly what
 * this monitor set.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DBMonitor {

    private final Language lang = Language.getInstance();
    private final UpgradeJob job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Stages in which the check is skipped even when monitoring is enabled.
     */
    private static final List<Stage> stagesToIgnore = Arrays.asList(Stage.SETUP, Stage.PREUPGRADE, Stage.GRP,
            Stage.DRAIN, Stage.NONCDBTOPDB);
    /**
     * Usage must strictly exceed this fraction: 90 used of 100 gives 0.90 and is not reported.
     */
    private static final float RECOVERY_REPORT_THRESHOLD = 0.90f;

    private final boolean isRecoveryMonitorEnabled;
    private boolean isRecoveryFlagged = false;
    private String oldRecoveryDetailMsg = "";


    public DBMonitor(UpgradeJob job, UpgradeConfig uc, UpgLogger logger) {
        this.job = job;
        this.uc = uc;
        this.logger = logger;
        // The NONCDBTOPDB stage never runs the query and stays disabled; any other result than
        // ARCHIVELOG, including null, also disables monitoring for this object's lifetime.
        if (job.getStage() != Stage.NONCDBTOPDB) {
            ExecuteSql sql = ExecuteSql.smartExec(logger,uc,job.getStage());
            String queryResult = sql.simpleQueryNoError(null, "SELECT LOG_MODE from sys.v$database;", false);
            isRecoveryMonitorEnabled = (queryResult != null && queryResult.trim().equalsIgnoreCase("ARCHIVELOG"));
        }
        else {
            isRecoveryMonitorEnabled = false;
        }
    }

    public void runDBMonitors() {
        recovery_info_check();
    }

    private void recovery_info_check() {
        if (!isRecoveryMonitorEnabled) {
            return;
        }
        if (stagesToIgnore.contains(job.getStage())) {
            return;
        }
        String info = flashbackSpaceInfo(uc);
        if (info == null) {
            return;
        }
        // The info is expected as limit#used; anything not splitting into exactly two parts is
        // skipped.
        String[] part = info.split("#");
        if (part.length != 2) {
            return;
        }
        analyzeData(part[0], part[1]);
    }

    /**
     * Returns null when the lookup throws, so this round is skipped.
     */
    private String flashbackSpaceInfo(UpgradeConfig uc) {
        try {
            return UpgradeUtilities.getFlashbackSpaceInfo(uc, logger, job.getStage());
        } catch (SQLException | AutoUpgException ignored) {
        }
        return null;
    }

    private void analyzeData(String spaceLimit, String spaceUsed) {
        try {
            double space_limit = Double.parseDouble(spaceLimit);
            double space_used = Double.parseDouble(spaceUsed);
            double current_usage = recoveryDiskSpaceRemaining(space_used, space_limit);
            // Example: limit 100 and used 95 give 0.95, above 0.90, so the job is flagged; used 80
            // gives 0.8 and clears an earlier flag.
            if (current_usage > RECOVERY_REPORT_THRESHOLD) {
                isRecoveryFlagged = true;
                oldRecoveryDetailMsg = lang.txt("DBMONITOR_RECOVERY_SPACE_LOW", job.getJobId(),
                        job.getOracleSid(), space_limit, space_used);
                logger.warn(lang.entxt("DBMONITOR_RECOVERY_SPACE_LOW", job.getJobId(),
                        job.getOracleSid(), space_limit, space_used), oldRecoveryDetailMsg);
                job.setMessage(lang.txt("DBMONITOR_RECOVERY_SPACE_LOW_MSG"));
                job.setDetails(oldRecoveryDetailMsg);
            }
            else {
                if (isRecoveryFlagged) {
                    isRecoveryFlagged = false;
                    // Reset only text this monitor wrote, so messages set meanwhile by other code
                    // survive.
                    if (job.getMessage().equals(lang.txt("DBMONITOR_RECOVERY_SPACE_LOW_MSG"))) {
                        job.setMessage("");
                    }
                    if (job.getDetails().equals(oldRecoveryDetailMsg)) {
                        job.setDetails("");
                    }
                }
            }
        }
        catch (Exception e) {
            // A non-numeric part makes parseDouble throw; any failure is logged as ignorable and
            // leaves the flag unchanged.
            logger.warn(lang.entxt("UNEXPECTED_IGNORABLE_ERR"),e);
        }
    }

    /**
     * Returns the used fraction of the limit, not the remaining one.
     */
    private double recoveryDiskSpaceRemaining(double space_used, double space_limit) {
        return space_used/space_limit;
    }
}
