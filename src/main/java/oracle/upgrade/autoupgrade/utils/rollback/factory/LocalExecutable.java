/*
 * Runs an Undoable's command on this host through /bin/sh -c, using the environment from
 * ExecutionEnv.getEmptyEnv. When the process does not succeed, it raises an AutoUpgException that
 * holds the command and the logged output.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory;

import java.util.Arrays;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Runs the undo command of a change on this node.
 */
public class LocalExecutable implements Executable {

    private final Language lang = Language.getInstance();
    private final Undoable undoable;
    private final UpgLogger logger;

    public LocalExecutable(Undoable undoable, UpgLogger logger) {
        this.undoable = undoable;
        this.logger = logger;
    }

    @Override
    public void execute() throws AutoUpgException {
        logger.info(lang.entxt("UNDO_RUN", undoable.getCommand(), undoable.getHostname()));
        // The whole command string is a single argument to the shell, so the shell parses any
        // pipes or redirects in it.
        ExecuteProcess.ProcessResult result = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), logger)
                .doCmds(Arrays.asList("/bin/sh", "-c", undoable.getCommand()), null, null);
        // Success is judged only by ProcessResult; the output is used only in the error message.
        if (!result.wasSuccessful()) {
            throw new AutoUpgException(lang.txt("UNDO_FAILED", undoable.getCommand(), result.getLoggedOutput()));
        }
    }
}
