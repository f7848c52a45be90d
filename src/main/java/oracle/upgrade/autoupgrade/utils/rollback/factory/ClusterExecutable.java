/*
 * Runs an Undoable's command on the host that the Undoable records, through clusterware remote
 * execution. It logs the command, the host and the remote output. An IOException or CLU100 becomes
 * an AutoUpgException that holds the command and the failure's message.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory;

import java.io.IOException;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the undo command of a change on the other node of the cluster where it was made.
 */
public class ClusterExecutable implements Executable {

    private final Language lang = Language.getInstance();
    private final Undoable undoable;
    private final UpgLogger logger;
    private final UpgradeConfig uc;

    public ClusterExecutable(Undoable undoable, UpgLogger logger, UpgradeConfig uc) {
        this.undoable = undoable;
        this.logger = logger;
        this.uc = uc;
    }

    @Override
    public void execute() throws AutoUpgException {
        // Logged before the run, so the attempt shows in the log even when the remote execution
        // throws.
        logger.info(lang.entxt("UNDO_RUN", undoable.getCommand(), undoable.getHostname()));
        try {
            logger.info(ClusterwareUtils.remoteExecute(undoable.getCommand(), undoable.getHostname(), logger, null, uc));
        } catch (IOException | CLU100 e) {
            // The caught exception is not passed on as a cause; only its message is carried in the
            // new error text.
            throw new AutoUpgException(lang.txt("UNDO_FAILED", undoable.getCommand(), e.getMessage()));
        }
    }
}
