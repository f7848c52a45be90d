/*
 * Chain link that requires administrator rights only on Windows, when the deploy mode is known and
 * is not download; in every other case it logs a skip and moves on. The rights test runs a dir of
 * the system profile directory with its output discarded, in an empty environment. A failed
 * command raises a configuration error naming the utility; success passes to the next link.
 */
package oracle.commonx.config.links;

import java.nio.file.Paths;
import java.util.Collections;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.ConfigurationError;

public class WindowsAdminValidation<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {
  private final String utilityName = BootSettings.utilityName.get();

  @Override
  public void process(GEAR gear) {
    UpgLogger logger = gear.getLogger();
    Language lang = Language.getInstance();
    DeployMode deployMode = gear.getDeployMode();

    // admin rights are only required on Windows outside of download mode
    if (!Utilities.isWindows() || deployMode == null || deployMode.isDownload()) {
      logger.info(lang.entxt("SKIPPING_LINK", this.getClass().getName()));
      nextLink(gear);
      return;
    }

    if (!isWindowsAdmin(logger)) {
      throw new ConfigurationError(lang.txt("WIN_ADMIN", utilityName));
    }

    nextLink(gear);
  }

  // listing the system profile directory only succeeds with admin rights
  boolean isWindowsAdmin(UpgLogger logger) {
    final ExecutionEnv env = ExecutionEnv.getEmptyEnv();
    final ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
    String systemPath = Constants.WINDOWS_SYSTEM_DIR.resolve(Paths.get("config", "systemprofile")).toString();
    final ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(Collections.singletonList(String.join(" ", "dir", systemPath, ">nul 2>nul")), null, null, false);
    return pResult.wasSuccessful();
  }
}
