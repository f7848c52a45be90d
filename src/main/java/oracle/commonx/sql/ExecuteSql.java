package oracle.commonx.sql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.io.CoreReader;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs SQL against one database through the SQL client of its home, logged in as sysdba. Queries
 * go through {@link SQLClient}, which keeps only the rows printed after its output marker and
 * turns a database error into a SQLException; {@link #doSqlCmds} hands back the client's whole
 * output.
 */
public class ExecuteSql {
    private static final Language lang = Language.getInstance();

    /**
     * Numbers the SQL sessions, so the log lines of one session can be told apart.
     */
    private static final AtomicInteger SESSION_IDS = new AtomicInteger();

    private final ExecutionEnv env;
    private final UpgLogger logger;
    private final CommonConfig config;

    /**
     * Queries still running, so stopAllSql can end them.
     */
    private final List<SQLClient> runningClients = Collections.synchronizedList(new ArrayList<>());

    private ExecuteSql(final ExecutionEnv env, final UpgLogger logger, final CommonConfig config) {
        this.env = env;
        this.logger = logger;
        this.config = config;
    }

    public static ExecuteSql execFromSource(final UpgLogger logger, final CommonConfig config) {
        return execFromSelectDB(logger, config, ExecutionEnv.SelectDB.SOURCE);
    }

    public static ExecuteSql execFromTarget(final UpgLogger logger, final CommonConfig config) {
        return execFromSelectDB(logger, config, ExecutionEnv.SelectDB.TARGET);
    }

    public static ExecuteSql execFromTargetCDB(final UpgLogger logger, final CommonConfig config) {
        return execFromSelectDB(logger, config, ExecutionEnv.SelectDB.TARGET_CDB);
    }

    public static ExecuteSql execFromSelectDB(final UpgLogger logger, final CommonConfig config,
                                              final ExecutionEnv.SelectDB selectDB) {
        return new ExecuteSql(ExecutionEnv.getEnv(config, selectDB), logger, config);
    }

    /**
     * Stages from the upgrade or patch on run against the target database, the others against the
     * source one; a non-CDB is reached in the target CDB from its conversion into a PDB on (once
     * plugged in, its config tells a CDB); the clones of an unplugRelocate are in the target CDB.
     */
    public static ExecuteSql smartExec(final UpgLogger logger, final CommonConfig config, final StageMethods stage) {
        // && binds tighter than ||, so unplugRelocate alone is enough. A non-CDB conversion also
        // needs a CDB config or the NONCDBTOPDB stage.
        if (config.getCommonWorkOption().isUnplugRelocate()
                || config.getCommonWorkOption().isNonCDBConversion() && (config.isCdb() || stage == Stage.NONCDBTOPDB)) {
            return execFromTargetCDB(logger, config);
        }
        // Every other case follows the stage alone.
        return stage.isOnTarget() ? execFromTarget(logger, config) : execFromSource(logger, config);
    }

    /**
     * For a database known only by its environment: the config is made from the environment.
     */
    public static ExecuteSql execNoConfig(final ExecutionEnv env, final UpgLogger logger,
                                          final Function<ExecutionEnv, ? extends CommonConfig> configFunc) {
        // configFunc is called once, here, and its result is kept for the life of this object.
        return new ExecuteSql(env, logger, configFunc.apply(env));
    }

    public ExecutionEnv getEnv() {
        return env;
    }

    public CommonConfig getConfig() {
        return config;
    }

    public UpgradeConfig getUpgCfg() {
        // This throws ClassCastException when the config is not an UpgradeConfig.
        return (UpgradeConfig) config;
    }

    public List<String> quickSQL(final String query) throws SQLException {
        return quickSQL(null, query);
    }

    public List<String> quickSQL(final String conName, final String query) throws SQLException {
        return runQuery(conName, query, true, true, 0);
    }

    public List<String> quickSQL(final String conName, final String query, final boolean serveroutput)
            throws SQLException {
        return runQuery(conName, query, serveroutput, true, 0);
    }

    /**
     * @param timeout milliseconds after which the query is stopped and fails (0 or less: no limit)
     */
    public List<String> quickSQL(final String conName, final String query, final long timeout) throws SQLException {
        // A negative timeout becomes 0, which Thread.join treats as waiting without limit.
        return runQuery(conName, query, true, true, Math.max(timeout, 0));
    }

    public String simpleQuery(final String query) throws SQLException {
        return simpleQuery(null, query);
    }

    public String simpleQuery(final String conName, final String query) throws SQLException {
        return simpleQuery(conName, query, true);
    }

    /**
     * @return the first row of the result, null when there is none
     */
    public String simpleQuery(final String conName, final String query, final boolean logError)
            throws SQLException {
        // With serveroutput off, only the query's rows are printed, so the first row is the value.
        final List<String> rows = runQuery(conName, query, false, logError, 0);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public String simpleQueryNoError(final String query) {
        return simpleQueryNoError(null, query);
    }

    public String simpleQueryNoError(final String conName, final String query) {
        return simpleQueryNoError(conName, query, true);
    }

    /**
     * Like simpleQuery, but an error (already logged by the client) gives null.
     */
    public String simpleQueryNoError(final String conName, final String query, final boolean logError) {
        try {
            return simpleQuery(conName, query, logError);
        } catch (SQLException e) {
            // Null means either an error or no row; the caller cannot tell which.
            return null;
        }
    }

    public String doSqlCmds(final List<String> commands, final String conName, final String fileName,
                            final boolean echoOff) throws SQLException {
        return doSqlCmds(commands, conName, fileName, echoOff, true);
    }

    /**
     * Runs the commands in one session of the SQL client and returns all it printed.
     *
     * @param fileName file the output is also appended to, or null
     * @param echoOff  true for plain output (no echo, headings, page breaks or feedback); false to
     *                 have the commands echoed with their timing and feedback, for the log
     * @param silent   whether the client starts in silent mode
     */
    public String doSqlCmds(final List<String> commands, final String conName, final String fileName,
                            final boolean echoOff, final boolean silent) throws SQLException {
        final ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
        // The reader thread appends to this buffer. It is read only after that thread is joined.
        final StringBuffer output = new StringBuffer();
        try {
            final Process process = silent
                    ? executeProcess.startSilentSqlProcessWithLogin(config, conName)
                    : executeProcess.startNonSilentSqlProcessWithLogin(config, conName);
            // Reading starts before any input is written, so the client cannot stall on a full
            // output pipe.
            final Thread reader = CoreReader.startAsynchronousReadThread(process.getInputStream(), output, fileName,
                    logger, Collections.emptyList());
            // Closing stdin at the end of this block ends the client's input, so it exits after
            // the last command.
            try (PrintWriter stdin = new PrintWriter(process.getOutputStream())) {
                // The settings go first so they apply to every command. With echoOff the line is
                // "set wrap off echo off heading off pagesize 0 linesize 12000 feedback off".
                stdin.println(echoOff ? SQLUtils.SQL_SETTINGS_ECHO_OFF + SQLUtils.SQL_SETTINGS_FEEDBACK_OFF
                        : SQLUtils.SQL_SETTINGS_ECHO_ON + SQLUtils.SQL_SETTINGS_FEEDBACK_ON);
                commands.forEach(stdin::println);
            }
            // The reader is joined before waitFor, so the output is complete before it is
            // returned.
            reader.join();
            process.waitFor();
        } catch (IOException e) {
            throw new SQLException(lang.txt("SQLCLIENT.IOEXCEPTION", env.getOracleSid(), commands), e);
        } catch (AutoUpgException e) {
            throw new SQLException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new SQLException(lang.txt("SQLCLIENT.INTERRUPTEDEXCEPTION", env.getOracleSid(), commands), e);
        }
        return output.toString();
    }

    /**
     * Stops every query of this object that is still running; they fail with a SQLException.
     */
    public void stopAllSql() {
        // Iterating a synchronized list needs its lock. While it is held, runQuery cannot add or
        // remove clients.
        synchronized (runningClients) {
            runningClients.forEach(SQLClient::stopNow);
        }
    }

    /**
     * Runs the query in its own session, waiting at most timeout milliseconds (0: no limit).
     */
    private List<String> runQuery(final String conName, final String query, final boolean serveroutput,
                                  final boolean logError, final long timeout) throws SQLException {
        // Every query gets its own log prefix, for example "[SQL-1] " for the first one in this
        // process.
        final SQLClient client = new SQLClient(env, conName, config, query, serveroutput, logError,
                "[SQL-" + SESSION_IDS.incrementAndGet() + "] ", logger);
        final Thread thread = new Thread(client, "sql_client");
        // The client is registered before its thread starts, so stopAllSql can reach it at any
        // point.
        runningClients.add(client);
        try {
            thread.start();
            thread.join(timeout);
            // On timeout the process is killed and the thread joined again, so the result is
            // final. stopNow marks it as an error.
            if (thread.isAlive()) {
                client.stopNow();
                thread.join();
            }
        } catch (InterruptedException e) {
            // After an interrupt the client thread is not joined; stopNow kills its process so the
            // thread ends on its own.
            client.stopNow();
            Thread.currentThread().interrupt();
            throw new SQLException(lang.txt("SQLCLIENT.INTERRUPTEDEXCEPTION", env.getOracleSid(), query), e);
        } finally {
            // The client is removed on every path, so the list only ever holds queries still
            // running.
            runningClients.remove(client);
        }
        if (!client.wasExecutionFine()) {
            // The message goes in as the reason, the prefix as SQLState and the error number as
            // the vendor code.
            throw new SQLException(client.getError(), client.getErrorPrefix(), client.getErrorNumber());
        }
        return client.getResult();
    }
}
