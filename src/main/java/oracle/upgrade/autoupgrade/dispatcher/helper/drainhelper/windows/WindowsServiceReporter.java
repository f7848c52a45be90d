package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Asks the Windows service manager about a service, with "sc queryex".
 */
public final class WindowsServiceReporter {

    /**
     * Matches a line such as "STATE : 4 RUNNING"; group 1 is the word after the number.
     */
    private static final Pattern STATE = Pattern.compile("STATE\\s*:\\s*\\d+\\s+(\\w+)");
    private static final Pattern PID = Pattern.compile("PID\\s*:\\s*(\\d+)");

    /**
     * The error of the service manager for a service that does not exist.
     */
    private static final String NO_SUCH_SERVICE = "1060";

    private WindowsServiceReporter() {
    }

    private static String query(final CommonConfig config, final UpgLogger logger, final String serviceName) {
        final ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getSourceEnv(config), logger);
        // sc always runs in the source home's environment, whichever home the caller works on.
        // Each public method runs the query again.
        return process.doCmds(Arrays.asList("sc", "queryex", serviceName), null, null, true).getRawOutput();
    }

    /**
     * @return RUNNING or STOPPED as the service manager tells, NON_EXISTENT for a service it does
     * not know, UNKNOWN otherwise
     */
    public static ServiceState getServiceStatus(final CommonConfig config, final UpgLogger logger, final String serviceName) {
        final String output = query(config, logger, serviceName);
        // 1060 counts as "no such service" only when no STATE line was printed, so the same digits
        // elsewhere in the output of an existing service do not count.
        if (output.contains(NO_SUCH_SERVICE) && !STATE.matcher(output).find()) {
            return ServiceState.NON_EXISTENT;
        }
        final Matcher state = STATE.matcher(output);
        if (state.find()) {
            // Any other state word, such as START_PENDING or STOP_PENDING, gives UNKNOWN. Output
            // with no STATE line also gives UNKNOWN.
            switch (state.group(1)) {
                case "RUNNING":
                    return ServiceState.RUNNING;
                case "STOPPED":
                    return ServiceState.STOPPED;
                default:
                    return ServiceState.UNKNOWN;
            }
        }
        return ServiceState.UNKNOWN;
    }

    /**
     * @return the process id of a running service
     */
    public static Optional<Long> getServicePid(final CommonConfig config, final UpgLogger logger, final String serviceName) {
        final Matcher pid = PID.matcher(query(config, logger, serviceName));
        // A PID line reading 0 gives empty, the same as output with no PID line, so only a nonzero
        // process id is returned.
        return pid.find() && !pid.group(1).equals("0") ? Optional.of(Long.parseLong(pid.group(1))) : Optional.empty();
    }
}
