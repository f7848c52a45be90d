/*
 * Shared base for Windows service tasks. The constructor derives service names, oradim paths and
 * ORACLE.EXE paths from the UpgradeConfig once, and subclasses implement action and call process
 * to run their commands. process runs each command in the environment of the SelectDB given at
 * construction and turns anything but a clean result containing the token into an
 * AutoUpgException.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.io.File;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

public abstract class WindowsWork {
  private final DispatcherHelper dispatcherHelper;
  private final ExecutionEnv.SelectDB executionEnv;
  final String svcName;
  final String oradimSourceVersion;
  final String oradimTargetVersion;
  final String serviceInstance;
  final String serviceOnly;
  final String binPath;
  final String pathDefault;
  final String pathRestore;
  final String oraSvc;

  public WindowsWork(final DispatcherHelper dispatcherHelper,
      final ExecutionEnv.SelectDB executionEnv) {
    this.dispatcherHelper = dispatcherHelper;
    this.executionEnv = executionEnv;
    final UpgradeConfig upgradeConfig = dispatcherHelper.getUc();
    this.svcName = "OracleService" + upgradeConfig.getSID();
    final String fileSeparator = File.separator;
    // Paths are built by string concatenation with the platform separator; with target home
    // C:\app\t and SID ORCL, pathDefault becomes C:\app\t\bin\ORACLE.EXE ORCL, the executable and
    // the SID in one string.
    final String oradimPath
        = fileSeparator + "bin" + fileSeparator + "oradim.exe";
    final String processPath
        = fileSeparator + "bin" + fileSeparator + "ORACLE.EXE " + upgradeConfig.getSID();
    this.oradimSourceVersion = upgradeConfig.getSourceHome() + oradimPath;
    this.oradimTargetVersion = upgradeConfig.getTargetHome() + oradimPath;
    this.serviceInstance = "srvc,inst";
    this.serviceOnly = "srvc";
    this.binPath = "binPath=";
    this.pathDefault = upgradeConfig.getTargetHome() + processPath;
    this.pathRestore = upgradeConfig.getSourceHome() + processPath;
    this.oraSvc = "OracleService" + upgradeConfig.getSID();
  }

  protected void process(final List<String> runCommand, final String token,
      final String error) throws AutoUpgException {
    final ExecuteProcess exProc
        = new ExecuteProcess(ExecutionEnv.getEnv(dispatcherHelper.getUc(), executionEnv),
            dispatcherHelper.getLogger());
    final ExecuteProcess.ProcessResult pResult = exProc.doCmds(runCommand, null, null);
    // Success needs both exit code 0 and the token in the lower-cased output, so a token with
    // upper-case letters can never match; a zero exit without the token still throws.
    if ((pResult.errorCode == 0)
        && (pResult.outputStr.toLowerCase().contains(token))) {
      return;
    }
    // The message is error, a hash, then the full output; the shown subclasses pass an error
    // ending in a hash, giving for example ERROR1707## followed by the output, which they then
    // pattern-match.
    throw new AutoUpgException(error + "#" + pResult.outputStr);
  }

  public abstract void action() throws AutoUpgException;
}
