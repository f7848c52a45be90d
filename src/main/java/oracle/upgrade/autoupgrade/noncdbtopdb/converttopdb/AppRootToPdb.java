package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3010;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Execute the conversion of an application root into a PDB using the script
 * approot_to_pdb.sql
 */
public class AppRootToPdb extends AbstractNonCDBToPDB {

  private final String targetPdbName;
  private final Path appRootScript;
  private final Path appRootLog;

  public AppRootToPdb(NonCDBToPDBProperties nonCDBToPDBProperties) {
    super(nonCDBToPDBProperties);
    targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
    // Both file names combine the lower-cased database name and the target PDB name, so each
    // source/target pair gets its own script and log, e.g. "approottopdb_orcl_PDB1" plus the SQL
    // or LOG suffix.
    appRootScript = Paths.get(upgcfg.path(UpgradeDirectory.TEMP_DIR.name()),
        "approottopdb_" + upgcfg.getDbName().toLowerCase() + "_" + targetPdbName +
            Constants.FileType.SQL
    );
    // The log goes to the base directory chosen in the properties, while the script goes to the
    // temp directory.
    appRootLog = Paths.get(upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()),
        "approottopdb_" + upgcfg.getDbName().toLowerCase() + "_" + targetPdbName +
            Constants.FileType.LOG
    );
  }

  /**
   * Call approot_to_pdb.sql using the target PDB as "source". The script is written to the temp directory,
   * the log generated goes to the base directory.
   *
   * @throws AutoUpgException if errors
   */
  @Override
  public void action() throws AutoUpgException {
    updateMessageAndDetails(lang.txt("EXECUTING_APP_ROOT_TO_PDB_MSG"),
        lang.txt("EXECUTING_APP_ROOT_TO_PDB"));
    upgLogger.info(lang.entxt("EXECUTING_APP_ROOT_TO_PDB"));
    // The script runs only when a pending APP_ROOT_TO_PDB plug-in violation exists; otherwise this
    // step only logs and returns.
    if (!appRootScriptPending()) {
      upgLogger.infoBoth("APP_ROOT_TO_PDB_NOT_NEEDED");
    } else {
      boolean contentWritten = NonCDBToPDBHelper.createFileWithContent(appRootScript,
          getScriptContent(), upgLogger
      );
      // A write that reports success but leaves no file is treated the same as a failed write, so
      // execScript never runs on a missing script.
      if (!contentWritten || !Files.exists(appRootScript)) {
        UPG3000 upg3000 = new UPG3000();
        upg3000.setStatusErrorMsg(upg3000.getCustomCause(false));
        throw upg3000;
      }
      // unmatchablePattern means no log line is matched as an error by pattern, and failures
      // surface through UPG3010 instead.
      execScript(appRootScript, appRootLog, unmatchablePattern, UPG3010::new,
          Collections.emptyList(), false
      );
    }
  }

  /**
   * Check if the internal plugin violations include pending execution of
   * a script approot_to_pdb.sql
   *
   * @return true if the script has to be executed
   * @throws AutoUpgException if errors
   */
  private boolean appRootScriptPending() throws AutoUpgException {
    BiPredicate<PluginViolation, UpgradeConfig> predicate =
        (violation, uc) -> violation.hasCause(PluginViolation.PluginCause.APP_ROOT_TO_PDB) &&
            violation.getStatus() == PluginViolation.Status.PENDING;
    // Any single matching violation is enough; zero matches means the conversion is already done
    // or was never needed.
    return queryResultCount(predicate) > 0;
  }

  /**
   * Build the SQL (and SQLPlus syntax) for the script content. The statements
   * - switch to the target PDB
   * - run script
   * - close and reopen the target PDB
   *
   * @return String with the content for the script
   */
  private String getScriptContent() {
    // The container is set again after the start script because the script may leave the session
    // in another container before the close and reopen.
    String appRootScriptContentPreFormat =
        String.join(
            oracle.commons.context.Constants.NEW_LINE,
            "alter session set container=\"%s\";",
            "start %s/rdbms/admin/approot_to_pdb.sql",
            "alter session set container=\"%s\";",
            "alter pluggable database close;",
            "alter pluggable database open;",
            ""
        );
    // Argument order must follow the placeholders: PDB name, target home, PDB name again.
    return String.format(appRootScriptContentPreFormat,
        targetPdbName, upgcfg.getTargetHome(), targetPdbName
    );
  }

}
