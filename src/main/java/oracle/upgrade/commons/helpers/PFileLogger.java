/*
 * Logs the content of each distinct global and local pfile path named in the upgrade config, or
 * notes that the file does not exist. The paths go into a HashSet, so a path repeated across the
 * eight getters is logged once and the order is not fixed. Null and empty entries are skipped in
 * logPFile.
 */
package oracle.upgrade.commons.helpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class PFileLogger {
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();
  private final Set<String> pfiles;

  public PFileLogger(UpgradeConfig upgcfg, UpgLogger logger) {
    this.logger = logger;
    this.pfiles = new HashSet<>();

    pfiles.add(upgcfg.getGlobalDelDuringUpgradePFile());
    pfiles.add(upgcfg.getGlobalAddDuringUpgradePFile());
    pfiles.add(upgcfg.getGlobalDelAfterUpgradePFile());
    pfiles.add(upgcfg.getGlobalAddAfterUpgradePFile());
    pfiles.add(upgcfg.getLocalDelDuringUpgradePFile());
    pfiles.add(upgcfg.getLocalAddDuringUpgradePFile());
    pfiles.add(upgcfg.getLocalDelAfterUpgradePFile());
    pfiles.add(upgcfg.getLocalAddAfterUpgradePFile());
  }

  public void log() {
	for (String pfilePath : pfiles) {
      try {
        logPFile(pfilePath);
      } catch (IllegalArgumentException e) {
        logger.warn(e.getMessage());
      }
    }
  }

  private void logPFile(String pfilePath) {
    // A HashSet keeps one null entry, so a getter that returns null ends up here and is skipped.
    if (pfilePath == null || pfilePath.length() == 0) {
      return;
    }
	final Path pfile = Paths.get(pfilePath);
    if (Files.exists(pfile)) {
      try {
        List<String> content = Utilities.readFileToAry(pfilePath);
        logger.info(lang.entxt("GLL_CONTENT", pfilePath, String.join(Constants.NEW_LINE, content)));
      } catch (COM103 ignore) {
        logger.warn(lang.entxt("UNEXPECTED_ERR"), ignore);
      }
    } else {
      logger.info(lang.entxt("GLL_NOT_EXIST", pfilePath));
    }
  }
}
