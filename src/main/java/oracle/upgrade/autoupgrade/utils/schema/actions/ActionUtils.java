package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the scripts of the user (before_action, after_action and the revert actions) for a job, and
 * the global before and after actions of the run.
 */
public final class ActionUtils {

    private static final Language lang = Language.getInstance();

    private ActionUtils() {
    }

    /**
     * Runs the after action of the job on the target database and records under the key that it
     * was called, so that a restore runs the revert after action.
     *
     * @param jobContext where the call is recorded (key, script)
     * @throws AutoUpgException when a critical action fails
     */
    public static void execute(UpgradeConfig uc, UpgLogger logger, String key, BiConsumer<String, Object> jobContext)
            throws AutoUpgException {
        execute(uc.getAfterAction(), uc.getSID(), key, jobContext, ExecutionEnv.getTargetEnv(uc), ExecuteSql.execFromTarget(logger, uc), logger);
    }

    /**
     * Runs the before action of the job on the source database, before the drain takes it down,
     * and records under the key that it was called, so that a restore runs the revert before action.
     *
     * @throws AutoUpgException when a critical action fails
     */
    public static void executeBefore(UpgradeConfig uc, UpgLogger logger, String key, BiConsumer<String, Object> jobContext)
            throws AutoUpgException {
        execute(uc.getBeforeAction(), uc.getSID(), key, jobContext, ExecutionEnv.getSourceEnv(uc), ExecuteSql.execFromSource(logger, uc), logger);
    }

    private static void execute(UserAction action, String sid, String key, BiConsumer<String, Object> jobContext,
                                ExecutionEnv env, ExecuteSql sql, UpgLogger logger) throws AutoUpgException {
        // An absent, invalid or scriptless action is skipped without recording the key, so nothing
        // is recorded for a revert.
        if (action == null || !action.isValid() || action.getScript() == null) {
            return;
        }
        // The key is recorded before the script runs, so it is recorded even when the action then
        // fails.
        jobContext.accept(key, action.getScript());
        runAction(action, sid, env, sql, logger);
    }

    /**
     * Runs a global action of the run (global.before_action, global.after_action), which no
     * database owns, as a program of the system.
     *
     * @throws AutoUpgException when the action is critical and fails
     */
    public static void executeGlobal(UserAction action, UpgLogger logger) throws AutoUpgException {
        // A global action has no database and no job context, so the record is discarded.
        execute(action, "global", null, (key, script) -> { }, ExecutionEnv.getEmptyEnv(), null, logger);
    }

    /**
     * Runs a script of the user: SQL scripts in the database, the others as a program of the
     * system, in the environment given.
     *
     * @param sid the database the action is for
     * @throws AutoUpgException when the action is critical and fails
     */
    public static void runAction(UserAction action, String sid, ExecutionEnv env, ExecuteSql sql,
                                 UpgLogger logger) throws AutoUpgException {
        String script = action.getScript();
        logger.info(lang.entxt("USER_ACTION_RUN", action, sid));
        boolean success;
        String output;
        if (action.getActionType() == UserAction.Type.SQL) {
            try {
                // The output is checked as text: any ORA- or SP2- message counts as a failure,
                // even when the call itself returned normally.
                output = sql.doSqlCmds(Collections.singletonList("@" + script), null, null, false);
                success = !output.contains("ORA-") && !output.contains("SP2-");
            } catch (SQLException e) {
                output = e.getMessage();
                success = false;
            }
        } else {
            List<String> command;
            // PowerShell, batch and cmd scripts run through their interpreter; any other type is
            // started directly as a program.
            switch (action.getActionType()) {
                case POWERSHELL:
                    command = Arrays.asList("powershell", "-File", script);
                    break;
                case BATCH:
                case CMD:
                    command = Arrays.asList("cmd", "/c", script);
                    break;
                default:
                    command = Collections.singletonList(script);
            }
            ExecuteProcess.ProcessResult result = new ExecuteProcess(env, logger).doCmds(command, null, null, true);
            output = result.getLoggedOutput();
            success = result.wasSuccessful();
        }
        logger.info(output);
        if (success) {
            logger.info(lang.entxt("USER_ACTION_DONE", script));
        } else if (action.isCritical()) {
            logger.error(lang.entxt("USER_ACTION_FAILED", script, output));
            throw new AutoUpgException(lang.txt("USER_ACTION_FAILED", script, output));
        } else {
            logger.warn(lang.entxt("USER_ACTION_FAILED", script, output));
        }
    }
}
