package oracle.commonx.windows.processor;

import java.util.List;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

/**
 * A Windows tool run in the environment of the source or the target home of a database.
 */
public abstract class ExecuteWindowsProcess {

    protected final Language lang = Language.getInstance();
    protected final ExecutionEnv.SelectDB selectDB;
    protected final UpgLogger logger;
    protected final CommonConfig config;

    protected ExecuteWindowsProcess(final ExecutionEnv.SelectDB selectDB, final UpgLogger logger, final CommonConfig config) {
        this.selectDB = selectDB;
        this.logger = logger;
        this.config = config;
    }

    /**
     * @return the command line of the tool
     */
    protected abstract List<String> getCommand();

    /**
     * Runs the tool.
     *
     * @return the result of the run
     */
    public ExecuteProcess.ProcessResult execute() {
        final List<String> command = getCommand();
        logger.info(lang.entxt("RUNNING_CMD", command.toString()));
        // The tool runs in the environment of the home that selectDB picks. The command is logged
        // first, including any credential path it contains.
        return new ExecuteProcess(ExecutionEnv.getEnv(config, selectDB), logger).doCmds(command, null, null);
    }
}
