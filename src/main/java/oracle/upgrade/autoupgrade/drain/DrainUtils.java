package oracle.upgrade.autoupgrade.drain;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Runs commands of the standby broker command line of a home ({@code bin/dgmgrl /}).
 */
public final class DrainUtils {

    private static final Language lang = Language.getInstance();

    private DrainUtils() {
    }

    private static ExecuteProcess.ProcessResult run(ExecutionEnv env, List<String> commands, UpgLogger logger) {
        // The broker command line of the env's own home is used, whatever is on the path; "/"
        // connects with operating-system authentication.
        String dgmgrl = env.getOracleHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "dgmgrl";
        return new ExecuteProcess(env, logger).doCmds(Arrays.asList(dgmgrl, "/"), commands, null, true);
    }

    /**
     * @return true when the commands ran without a failure or an ORA- error
     */
    public static boolean executeDGMGRLCommands(ExecutionEnv env, List<String> commands, UpgLogger logger, int jobId) {
        ExecuteProcess.ProcessResult result = run(env, commands, logger);
        // The process can end successfully while the broker printed an ORA- error, so both are
        // checked; the failure is logged with the commands and job number.
        if (!result.wasSuccessful() || result.hasOraError()) {
            logger.error(lang.entxt("DG_BROKER_COMMAND_ERROR", commands, jobId, result.getLoggedOutput()));
            return false;
        }
        return true;
    }

    /**
     * @return the output of the command, null when it failed
     */
    public static String executeDGMGRLWithOutput(ExecutionEnv env, String command, UpgLogger logger, int jobId) {
        ExecuteProcess.ProcessResult result = run(env, Collections.singletonList(command), logger);
        if (!result.wasSuccessful()) {
            logger.error(lang.entxt("DG_BROKER_COMMAND_ERROR", command, jobId, result.getLoggedOutput()));
            return null;
        }
        // Output holding ORA- errors is returned as it is, for the caller to read.
        return result.getRawOutput();
    }
}
