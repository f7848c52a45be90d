package oracle.commonx.console.cmds.status;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.io.StdUtil;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;

/**
 * The status command: "status" reports the run, "status -config" the configuration, "status -job N"
 * one job and "status -job N -c CONTAINER" one container of the job. The utility supplies the
 * reports.
 *
 * @param <CONFIG>           the config type
 * @param <JOB>              the job type
 * @param <SYSTEM_PARAMETER> the system parameter type
 * @param <SETTINGS>         the settings type
 */
public abstract class Status<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>, SYSTEM_PARAMETER extends CommonParameter,
        SETTINGS extends CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB>> extends Cmd {

    /**
     * Group 1 is the job number, group 2 the container name when there is one.
     */
    private static final Pattern JOB_PATTERN = Pattern.compile("-job (\\d+)\\s*(?:-c ([\\w.\\-$]+))?");

    protected final String cmd;
    protected final SETTINGS settings;
    protected final UpgLogger logger;

    public Status(final String cmd, final SETTINGS settings) {
        this.cmd = cmd;
        this.settings = settings;
        this.logger = settings.getLogger();
    }

    /**
     * @param type    the report asked for
     * @param matcher the job part of the command (group 1 the job, group 2 the container) for the
     *                job and container reports
     * @return the report, empty when there is none of the type
     */
    protected abstract Optional<IReport> getReporter(StatusReportType type, Matcher matcher);

    @Override
    public void execute() {
        final Matcher matcher = JOB_PATTERN.matcher(cmd);
        final StatusReportType type;
        if (matcher.find()) {
            type = matcher.group(2) == null ? StatusReportType.JOB : StatusReportType.CONTAINER;
        }
        else {
            type = cmd.contains("-config") ? StatusReportType.CONFIG : StatusReportType.GENERAL;
        }
        getReporter(type, matcher).ifPresent(report -> StdUtil.println(report.report()));
    }
}
