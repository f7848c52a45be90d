package oracle.upgrade.autoupgrade.console.cmds;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commonx.console.cmds.status.StatusUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;

/**
 * Shows where the logs are: the folder of the run, then the folder of each job and the folders of
 * the other hosts that work on it.
 *
 * @param <SETTINGS> the settings type
 */
public final class Logs<SETTINGS extends CommonSettings<?, ?, ?>> extends Cmd {

    private final Language lang = Language.getInstance();
    private final SETTINGS settings;
    private final Map<Integer, ? extends CommonJob<?, ?, ?>> jobsTable;

    /**
     * The log folders of the other hosts of a job, "host|folder" joined by commas.
     */
    private final Function<Integer, String> remoteLogs;

    /**
     * @param hostsMetaContext the cache key of the hosts that work on a job
     */
    public <CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<?, CONTEXT, JOB>> Logs(final SETTINGS settings,
            final Map<Integer, JOB> jobsTable, final CONTEXT hostsMetaContext) {
        this.settings = settings;
        this.jobsTable = jobsTable;
        // A job missing from the table, or with no host list in its cache, gives an empty Optional
        // to remoteLogDirs.
        this.remoteLogs = jobId -> StatusUtils.remoteLogDirs(Optional.ofNullable(jobsTable.get(jobId))
                .flatMap(job -> job.<List<HostMeta>>getFromCache(hostsMetaContext)));
    }

    @Override
    public void execute() {
        StdUtil.println(lang.txt("LOGS_GLOBAL", settings.getGlobalLogsDir()));
        // Jobs are listed in id order.
        new TreeMap<>(jobsTable).forEach((jobId, job) -> {
            // A job whose SID has no config shows N/A as its folder.
            final Optional<Path> jobDir = settings.findOptionalConfigFromSID(job.getOracleSid())
                    .map(config -> ((CommonConfig) config).getPath(Directory.JOB_DIRECTORY));
            StdUtil.println(lang.txt("LOGS_JOB", jobId, job.getOracleSid(), jobDir.map(Path::toString).orElse("N/A"),
                    remoteLogs.apply(jobId)));
        });
    }
}
