/*
 * Adapts the shared process launcher for the upgrade layer. Both SQL session starters call the
 * parent version and rethrow any CommonException as the AutoUpgException built by
 * convertToUpgrade. The returned Process and any IOException pass through unchanged.
 */
package oracle.upgrade.commons.processes;

import java.io.IOException;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class ExecuteUpgradeProcess extends ExecuteProcess {
    public ExecuteUpgradeProcess(ExecutionEnv env, UpgLogger logger) {
        super(env, logger);
    }

    public ExecuteUpgradeProcess(ExecutionEnv env, UpgLogger logger, String processId) {
        super(env, logger, processId);
    }

    @Override
    public Process startSilentSqlProcessWithLogin(CommonConfig uc, String conName) throws IOException, AutoUpgException {
        try {
            return super.startSilentSqlProcessWithLogin(uc, conName);
        } catch (CommonException e) {
            // The override's throws clause names only IOException and AutoUpgException, so the
            // common error has to be converted before it leaves the method.
            throw AutoUpgException.convertToUpgrade(e);
        }
    }

    @Override
    public Process startNonSilentSqlProcessWithLogin(CommonConfig uc, String conName) throws IOException, AutoUpgException {
        try {
            return super.startNonSilentSqlProcessWithLogin(uc, conName);
        } catch (CommonException e) {
            // Same conversion as the silent variant; only the parent method called differs.
            throw AutoUpgException.convertToUpgrade(e);
        }
    }

}
