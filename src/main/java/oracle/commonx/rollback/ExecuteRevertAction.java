package oracle.commonx.rollback;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Runs the revert action of the user when a job is restored, on the source database, but only
 * when the job recorded that the matching action was called.
 */
public final class ExecuteRevertAction {

    private static final Language lang = Language.getInstance();

    private ExecuteRevertAction() {
    }

    public static void runRevertBeforeAction(UpgradeConfig uc, UpgradeJob job, String key, UpgLogger logger) {
        run(uc.getRevertBeforeAction(), uc, job, key, logger);
    }

    public static void runRevertAfterAction(UpgradeConfig uc, UpgradeJob job, String key, UpgLogger logger) {
        run(uc.getRevertAfterAction(), uc, job, key, logger);
    }

    /**
     * A failure is logged: the restore goes on.
     */
    private static void run(UserAction revert, UpgradeConfig uc, UpgradeJob job, String key, UpgLogger logger) {
        // The job context under this key is what records that the matching action ran. Without it
        // there is nothing to revert, so only an info line is written.
        if (!job.getJobContext(key).isPresent()) {
            logger.info(lang.entxt("USER_ACTION_NOT_CALLED", key, job.getJobId()));
            return;
        }
        // A revert that is missing, invalid or has no script is skipped without any log line.
        if (revert == null || !revert.isValid() || revert.getScript() == null) {
            return;
        }
        try {
            // It runs against the source database in the source environment. An AutoUpgException
            // is logged instead of thrown, so the restore goes on.
            ActionUtils.runAction(revert, uc.getSID(), ExecutionEnv.getSourceEnv(uc), ExecuteSql.execFromSource(logger, uc), logger);
        } catch (AutoUpgException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
