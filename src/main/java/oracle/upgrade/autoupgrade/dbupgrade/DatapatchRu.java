package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.commons.pojo.StageMethods;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The run of the patch tool of the target home that applies a release update to a job's
 * database. Only its processes are part of this build: an aborted job's leftover processes are
 * found through them.
 */
public class DatapatchRu {

    private final ExecuteProcess executeProcess;

    public DatapatchRu(final UpgradeConfig config, final UpgLogger logger, final StageMethods stage) {
        // The processes run in the environment of the target home.
        this.executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(config), logger);
    }

    /**
     * Always the same object, so the code that runs the tool and the code that ends it share one
     * process handle.
     */
    public ExecuteProcess getExecuteProcess() {
        return executeProcess;
    }
}
