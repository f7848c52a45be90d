/*
 * Runs one Windows service action and reports on it in the log. The process object builds and runs
 * the tool, and this class only checks the result. A failed run becomes a COM136 carrying the
 * tool's name and its logged output. The home selection given here appears only in the start
 * message; the process object decides which home's environment the tool runs in.
 */
package oracle.commonx.windows;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.COM136;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.windows.processor.ExecuteWindowsProcess;

/**
 * Runs a Windows service action of a database and tells whether it succeeded.
 */
public final class WindowsServiceManager {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final CommonConfig config;
    private final ExecuteWindowsProcess process;
    private final ExecutionEnv.SelectDB selectDB;

    public WindowsServiceManager(final UpgLogger logger, final CommonConfig config, final ExecuteWindowsProcess process,
                                 final ExecutionEnv.SelectDB selectDB) {
        this.logger = logger;
        this.config = config;
        this.process = process;
        this.selectDB = selectDB;
    }

    /**
     * @throws COM136 when the tool fails
     */
    public void executeAction() throws CommonException {
        // The process is logged through its toString, which for the oradim tool reads "oradim"
        // followed by the action.
        logger.info(lang.entxt("WSM_ACTION", process, config.getSid(), selectDB));
        final ExecuteProcess.ProcessResult result = process.execute();
        // The done message is logged only after a successful run, because the exception leaves the
        // method before it.
        if (!result.wasSuccessful()) {
            throw new COM136(process.toString(), result.getLoggedOutput());
        }
        logger.info(lang.entxt("WSM_ACTION_DONE", process, config.getSid()));
    }
}
