package oracle.commonx.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM116;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Runs the programs of the bin directory of a database home.
 */
public final class ProcessExecutor {

    private ProcessExecutor() {
    }

    /**
     * Runs {@code <home>/bin/<utility>} with the arguments in the environment of the home.
     *
     * @param env                    the environment; its home holds the utility
     * @param executeProcess         runs the utility
     * @param utility                the program name, for example srvctl
     * @param arguments              the arguments of the program
     * @param failOnError            whether a failed run is an error rather than a result
     * @param suppressWarningOnError whether a failed run is logged as information only
     * @return the result of the run
     * @throws COM116 when the home has no such program, or when it fails and failOnError is set
     */
    public static ExecuteProcess.ProcessResult runOracleUtility(final ExecutionEnv env, final ExecuteProcess executeProcess,
                                                                final String utility, final List<String> arguments,
                                                                final boolean failOnError,
                                                                final boolean suppressWarningOnError) throws CommonException {
        final Language lang = Language.getInstance();
        final Path program = Paths.get(env.getOracleHome(), "bin", utility);
        // isRegularFile follows links. A missing program fails here with a clear message and is
        // never launched.
        if (!Files.isRegularFile(program)) {
            throw new COM116(lang.txt("PE_NO_UTILITY", program));
        }
        final List<String> command = new ArrayList<>();
        command.add(program.toString());
        command.addAll(arguments);
        // This result is returned even when it failed, unless failOnError is set.
        final ExecuteProcess.ProcessResult result = executeProcess.doCmds(command, null, null, suppressWarningOnError);
        // Without failOnError, the caller must check wasSuccessful itself.
        if (failOnError && !result.wasSuccessful()) {
            throw new COM116(lang.txt("PE_UTILITY_FAILED", command, result.getLoggedOutput()));
        }
        return result;
    }
}
