package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.io.File;
import java.util.List;
import java.util.function.Function;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc.ProcExecutor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Shared base of the Windows service steps of a job. The service names and the program paths are
 * fixed at construction from the configuration: for SID ORCL and database ORCL the database service
 * is OracleServiceORCL, the temporary service ORCL_autoupgrade_service and the VSS writer service
 * OracleVssWriterORCL.
 */
public abstract class WindowsWork {

    protected final DispatcherHelper dispatcherHelper;
    protected final ExecutionEnv.SelectDB selectDB;
    protected final UpgLogger logger;
    protected final UpgradeConfig upgcfg;
    protected final String originalServiceName;
    protected final String temporaryServiceName;
    protected final String sourceWriterSvcName;
    /**
     * The program line of the database service in the source and in the target home, for example
     * "&lt;home&gt;\bin\ORACLE.EXE ORCL".
     */
    protected final String oraclePathSource;
    protected final String oraclePathTarget;
    protected final boolean isVirtualAccount;

    protected WindowsWork(final DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB) {
        this.dispatcherHelper = dispatcherHelper;
        this.selectDB = selectDB;
        this.logger = dispatcherHelper.getLogger();
        this.upgcfg = dispatcherHelper.getUc();
        // The database service name comes from the SID, while the temporary and VSS writer names
        // come from the database name. The two can differ, so the names are not interchangeable.
        this.originalServiceName = "OracleService" + upgcfg.getSID();
        this.temporaryServiceName = upgcfg.getDbName() + "_autoupgrade_service";
        this.sourceWriterSvcName = "OracleVssWriter" + upgcfg.getDbName();
        // The home is joined exactly as given, with a space before the SID. For example,
        // C:\app\db19 gives "C:\app\db19\bin\ORACLE.EXE ORCL".
        final String processPath = File.separator + "bin" + File.separator + "ORACLE.EXE " + upgcfg.getSID();
        this.oraclePathSource = upgcfg.getSourceHome() + processPath;
        this.oraclePathTarget = upgcfg.getTargetHome() + processPath;
        // Read once here. Later changes to the configuration do not reach a step already built.
        this.isVirtualAccount = upgcfg.isWinHomeVirtualAccount();
    }

    /**
     * Runs a command in the environment of the selected home; a failed run raises the error the
     * function makes of the output.
     */
    protected void process(final List<String> runCommand, final Function<String, AutoUpgException> error)
            throws AutoUpgException {
        // Runs in the environment of the selectDB fixed at construction. The command's output is
        // not returned.
        ProcExecutor.execProcess(runCommand, "", error, null, dispatcherHelper, selectDB);
    }

    public abstract void action() throws AutoUpgException;
}
