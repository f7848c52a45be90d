package oracle.upgrade.autoupgrade.dbupgrade;

import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * One run of the catalog upgrade driver, watched by an abort thread; its output goes to the
 * autoupgrade log of the run, which is then checked for errors.
 */
class RunUpgrade extends AbstractRunCallable {

    private final ExecuteProcess executeProcess;

    RunUpgrade(UpgradeJob job, UpgradeConfig upgCfg, List<String> runCommand, String logFileName,
               String formattedDate, UpgLogger logger, String containerName, CheckForErrors checkForErrors,
               String catctlAbortFile, DbUpgUtils dbUpgUtils) {
        super(job, upgCfg, runCommand, logFileName, formattedDate, logger, containerName, checkForErrors,
                catctlAbortFile, dbUpgUtils, null);
        // Each run has its own process handle, so destroy ends only the processes of this run.
        this.executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(upgCfg), logger);
    }

    @Override
    protected int upgCallAction() {
        // Example: job 12 on CDB$ROOT gives "upgrade-12-CDB$ROOT". A whole-database run gives
        // "upgrade-12-db".
        String threadName = "upgrade-" + jobId + "-" + (containerName == null ? "db" : containerName);
        syncUpgThread(RunUpgrade.class, threadName);
        AbortCatctlThread abortThread = startAbortThread(executeProcess, threadName + "-abort");
        String autoUpgradeLog = setUpgLogName();
        int retStat;
        try {
            retStat = ExecuteCommand(executeProcess, autoUpgradeLog, keystoreAlias);
        } finally {
            // The abort thread stops even when the command throws.
            stopAbortThread(abortThread);
        }
        // The log is checked first and the abort file last, so the abort check sees the status
        // after the log check.
        retStat = checkAutoLogForErrors(autoUpgradeLog, retStat);
        return checkForAbortFile(retStat);
    }

    /**
     * Ends the processes of the run at once.
     */
    void destroy() {
        executeProcess.destroyAllProcesses();
    }
}
