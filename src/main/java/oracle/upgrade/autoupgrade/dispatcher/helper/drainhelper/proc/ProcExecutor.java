package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * A common class that can be used anywhere where executing certain process is necessary.
 */
public class ProcExecutor {
    /**
     * @see ProcExecutor#execProcess(List, String, Function, Pattern, DispatcherHelper, ExecutionEnv.SelectDB, boolean)
     */
    public static String execProcess(List<String> runCommand, String token, Function<String, AutoUpgException> error, Pattern ignorePattern, DispatcherHelper dispatcherHelper,
                                     ExecutionEnv.SelectDB executionEnv) throws AutoUpgException {
        return execProcess(runCommand, token, error, ignorePattern, dispatcherHelper, executionEnv, false);

    }

    /**
     * Executes the given process and throws an {@link AutoUpgException} if
     * 1) the process was not successful
     * or
     * 2) the process output did not contain the given token
     * and, in either case,
     * 3) the resulting error message does not match the ignorePattern. Set this to null if you do not want to evaluate this condition.
     *
     * @param runCommand             the actual command to invoke as a List of Strings
     * @param token                  a lower case token the process output must contain
     * @param error                  the AutoUpgException supplier
     * @param ignorePattern          a pattern for error message that should not be interpreted as errors
     * @param dispatcherHelper       the dispatcher helper
     * @param executionEnv           the execution environment
     * @param suppressWarningOnError if warnings encountered during the process execution should not be turned into an error
     * @return the raw output of the process
     * @throws AutoUpgException if all checks stated above trigger
     */
    public static String execProcess(List<String> runCommand, String token, Function<String, AutoUpgException> error, Pattern ignorePattern, DispatcherHelper dispatcherHelper,
                                     ExecutionEnv.SelectDB executionEnv, boolean suppressWarningOnError) throws AutoUpgException {
        // Environment variables come from the upgrade config for the chosen source or target home,
        // so the same command can run against either Oracle home.
        ExecuteProcess exProc = new ExecuteProcess(ExecutionEnv.getEnv(dispatcherHelper.getUc(), executionEnv), dispatcherHelper.getLogger());
        ExecuteProcess.ProcessResult pResult = exProc.doCmds(runCommand, null, null, suppressWarningOnError);
        String rawOutput = pResult.getRawOutput();
        // Success alone is not enough; the lower-cased output must also contain the token, so the
        // token has to be given in lower case or it will never match.
        if (!pResult.wasSuccessful() || !rawOutput.toLowerCase().toLowerCase().contains(token)) {
            // The ignore pattern is tested against the whole message, function text and raw output
            // together, so it can match anything the process printed.
            String excMessage = error + "#" + rawOutput;
            // A null pattern means nothing is ignored; any failed run or missing token becomes an
            // error.
            if (ignorePattern == null || !ignorePattern.matcher(excMessage).find()) {
                dispatcherHelper.getLogger().errorBoth("UCM_62", excMessage);
                throw error.apply(excMessage);
            }
        }
        // When the ignore pattern matches, the raw output is returned even though the run failed
        // or the token was missing.
        return rawOutput;
    }
}
