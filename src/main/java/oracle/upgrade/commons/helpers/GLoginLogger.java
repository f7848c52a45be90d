/*
 * Writes the content of sqlplus/admin/glogin.sql under each known Oracle home to the upgrade log,
 * or notes that the file is absent. The constructors build the list of homes and skip any home
 * given as "N/A". log() then walks that list, and a read failure for one home is logged without
 * stopping the rest.
 */
package oracle.upgrade.commons.helpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class GLoginLogger {
  private final List<String> oracleHomes;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();

  /**
   * The source home is added before the target home, so the log follows that order; if both are
   * the same path, the file is logged twice.
   */
  public GLoginLogger(CommonConfig upgcfg, UpgLogger logger) {
    this.logger = logger;
    this.oracleHomes = new ArrayList<>();
    String sourceHome = upgcfg.getSourceHome();
    if (!sourceHome.equals("N/A")) {
      oracleHomes.add(sourceHome);
    }
    String targetHome = upgcfg.getTargetHome();
    if (!targetHome.equals("N/A")) {
      oracleHomes.add(targetHome);
    }
  }

  public GLoginLogger(String oracleHome, UpgLogger logger) {
    this.logger = logger;
    this.oracleHomes = !oracleHome.equals("N/A") ?
        Collections.singletonList(oracleHome) : Collections.emptyList();
  }

  public void log() {
    for (String oracleHome : oracleHomes) {
      try {
        logGlogin(oracleHome);
      } catch (COM103 e) {
        logger.info(lang.entxt("UNEXPECTED_ERR"), e);
      }
    }
  }

  private void logGlogin(String oracleHome) throws COM103 {
    // For example, home H gives H/sqlplus/admin/glogin.sql.
    final Path glogin = Paths.get(oracleHome, "sqlplus", "admin", "glogin.sql");
    final String gloginStr = glogin.toString();
    if (Files.exists(glogin)) {
      List<String> content = Utilities.readFileToAry(gloginStr);
      logger.info(lang.entxt("GLL_CONTENT", gloginStr, String.join(Constants.NEW_LINE, content)));
    } else {
      logger.info(lang.entxt("GLL_NOT_EXIST", gloginStr));
    }
  }

}
