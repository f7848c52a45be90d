package oracle.upgrade.autoupgrade.dbupgrade;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;

/**
 * Recompiles the invalid objects of a container with the recompile script of the home.
 *
 * @param <CONFIG>  the configuration type
 * @param <STAGE>   the stage enum
 * @param <CONTEXT> the context enum
 * @param <JOB>     the job type
 */
public class CallCompile<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>> {

    private final Language lang = Language.getInstance();
    private final JOB job;
    private final CONFIG config;
    private final STAGE stage;
    private final String conName;
    private final ExecuteSql sql;
    private final UpgLogger logger;

    public CallCompile(final JOB job, final CONFIG config, final STAGE stage, final String conName, final ExecuteSql sql,
                       final UpgLogger logger) {
        this.job = job;
        this.config = config;
        this.stage = stage;
        this.conName = conName;
        this.sql = sql;
        this.logger = logger;
    }

    /**
     * Same as doCompilations(true): the output is logged.
     */
    public int doCompilations() throws SQLException, CommonException {
        return doCompilations(true);
    }

    /**
     * @param logOutput whether the output of the script goes to the log
     * @return 0 when the script ran without errors, 1 otherwise
     * @throws CommonException when the home has no recompile script
     * @throws SQLException    when the script cannot run
     */
    public int doCompilations(final boolean logOutput) throws SQLException, CommonException {
        logger.info(lang.entxt("CC_RECOMPILE", job.getJobId(), config.getSid(), conName, stage));
        // The script comes from the home of the SQL environment, not from the config.
        final Path script = Paths.get(sql.getEnv().getOracleHome(), "rdbms", "admin", "utlrp.sql");
        // A missing or unreadable script is an error, not a status of 1.
        if (!Files.isReadable(script)) {
            throw new COM103(null, script.toString());
        }
        // The script runs in the container given; its whole output comes back as one string.
        final String output = sql.doSqlCmds(List.of("@" + script), conName, null, true);
        if (logOutput) {
            logger.info(output);
        }
        // Any "ORA-" text anywhere in the output gives 1. There is no list of errors to ignore
        // here.
        return output.contains("ORA-") ? 1 : 0;
    }
}
