package oracle.upgrade.autoupgrade.timezone;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;

/**
 * Upgrades the time zone file of a container by running the time zone scripts in it.
 *
 * @param <CONFIG>  The configuration type
 * @param <STAGE>   The stage type
 * @param <CONTEXT> The context type
 * @param <JOB>     The job type
 */
public class TimeZoneAgent<CONFIG extends CommonConfig,
                           STAGE extends Enum<STAGE> & StageMethods,
                           CONTEXT extends Enum<CONTEXT>,
                           JOB extends CommonJob<STAGE, CONTEXT, JOB>> {

    private final JOB job;
    private final CONFIG config;
    private final STAGE stage;
    private final String conName;
    private final String logsBase;
    private final List<String> sqlFiles;
    private final UpgLogger logger;

    /**
     * @param sqlFiles the scripts to run, in order
     */
    public TimeZoneAgent(JOB job, CONFIG config, STAGE stage, String conName, String logsBase,
                         List<String> sqlFiles, UpgLogger logger) {
        this.job = job;
        this.config = config;
        this.stage = stage;
        this.conName = conName;
        this.logsBase = logsBase;
        this.sqlFiles = sqlFiles;
        this.logger = logger;
    }

    /**
     * Runs the scripts in one session in the container, its output in the log folder.
     *
     * @throws SQLException when the session fails
     */
    public void executeUpgrade() throws SQLException {
        // The '$' is dropped from the container name in the log file name, e.g. job 5 in CDB$ROOT
        // logs to timezone_5_CDBROOT.log.
        String log = Paths.get(logsBase, "timezone_" + job.getJobId() + "_" + conName.replace("$", "") + ".log").toString();
        logger.info(log);
        // Each script becomes an "@file" command; the commands keep the order of sqlFiles and run
        // in one session in conName.
        ExecuteSql.smartExec(logger, config, stage)
                  .doSqlCmds(sqlFiles.stream().map(f -> "@" + f).collect(Collectors.toList()), conName, log, false);
    }
}
