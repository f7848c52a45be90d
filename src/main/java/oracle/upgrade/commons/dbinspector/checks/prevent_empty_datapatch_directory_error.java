/*
 * Finds patches whose newest registry row is an APPLY with no ru_logfile and, when any exist,
 * checks that each digit-named directory under the source home's sqlpatch folder is present, file
 * by file, under the target home's sqlpatch folder. The file tree is walked only after the query
 * returns rows, and the fixup copies what is missing from source to target while leaving existing
 * files alone. Both read the homes from config, not from the oh argument.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact = { "DEV_ALPHA" }, fixable = true, lastModified = "09/09/22")
public class prevent_empty_datapatch_directory_error<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
 extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  // Limits the check to versions from V19_12 inclusive up to V19_15 exclusive, run in datapatch
  // prechecks as a warning, with a serial fixup that is skipped after an earlier success.
  public prevent_empty_datapatch_directory_error(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = Version.V19_12;
    this.maxExcVersion = Version.V19_15;
    this.runScope = CommonRunScope.DATAPATCH;
    this.stage = StageMapper.CommonStage.PRECHECKS;
    this.severity = Severity.WARNING;
    this.skipFixupIfPreviouslySuccessful = true;
    this.serialFixUp = true;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // This query lists the patches in registry$sqlpatch whose latest action is APPLY and that have no ru_logfile
    String query = "SELECT patch_id \n" +
                   "FROM \n" +
                   "(SELECT patch_id, action, ru_logfile \n" +
                   "  FROM sys.registry$sqlpatch \n" +
                   "  ORDER BY ROW_NUMBER() OVER(PARTITION BY patch_id ORDER BY action_time DESC) \n" +
                   "  FETCH FIRST 1 ROW WITH TIES) \n" +
                   "WHERE action='APPLY' AND ru_logfile is NULL;";
    // Each patch_id partition numbers its rows newest first, and FETCH FIRST 1 ROW WITH TIES keeps
    // every row numbered 1, so one row per patch survives before the outer filter; a patch
    // applied, rolled back and applied again is judged by its last row only.
    List<String> patch = sql.quickSQL(conName, query);

    // We check if the sqlpatch is not available in registry$sqlpatch or if all of the patches have ru_logfile value
    if (patch.size() == 0) return Action.newJavaResult("SUCCESS");

    // Now we need to verify if all the sqlpatch directories exist in Target
    if (isCopyPatchDirectories(config.getSourceHome(), config.getTargetHome())) return Action.newJavaResult("SUCCESS");

    // A failing case hands back the oh argument itself as the result text, not the patch IDs the
    // query found.
    return Action.newJavaResult(oh);
  }


  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws IOException {
    // With run false the fixup returns an empty Java fix and touches no files.
    if (!run) {
      return Action.newJavaFix();
    }
    copyPatchDirectories(config.getSourceHome(), config.getTargetHome());
    return Action.newJavaFix();
  }


  private void copyPatchDirectories(String sourceOracleHome, String targetOracleHome) throws IOException {
    // Verify if the TARGET ORACLE_HOME exists in file system.
    if (!Utilities.isTargetHomeAvailable(config)) {
      logger.warnBoth("DATAPATCH_DE_FAIL");
      return;
    }

    File sqlpatchDirectory = new File(sourceOracleHome, "sqlpatch");
    File targetSqlpatchDirectory = new File(targetOracleHome, "sqlpatch");
    // A missing target sqlpatch folder is created; if mkdirs fails, only the ZT_M3 message is
    // logged and the copy goes on.
    if (!targetSqlpatchDirectory.exists() && !targetSqlpatchDirectory.mkdirs()) {
      logger.info(lang.entxt("ZT_M3", targetSqlpatchDirectory.getAbsolutePath()));
    }

    // We directly need to copy sqlpatches under sqlpatch/ 
    File[] dirList = sqlpatchDirectory.listFiles();
    // requireNonNull turns an absent or unlistable source sqlpatch folder into a
    // NullPointerException; the regex keeps entries whose path ends in a slash and digits, so
    // .../sqlpatch/12345 passes and .../sqlpatch/lock is skipped.
    for (File currentDir : Objects.requireNonNull(dirList)) {
      if (Pattern.compile("/\\d+$").matcher(currentDir.toString()).find()) {
        File targetDir = new File(targetSqlpatchDirectory.toString(), currentDir.getName());
        File srcDir = new File(sqlpatchDirectory.toString(), currentDir.getName());
        if (!targetDir.exists() && !targetDir.mkdirs()) {
          logger.info(lang.entxt("ZT_M3", targetDir.getAbsolutePath()));
        }
        directoryCopy(srcDir, targetDir);
      }
    }
  }


  private boolean isCopyPatchDirectories(String sourceOracleHome, String targetOracleHome) {
    File sqlpatchDirectory = new File(sourceOracleHome, "sqlpatch");
    File targetSqlpatchDirectory = new File(targetOracleHome, "sqlpatch");
    File[] dirList = sqlpatchDirectory.listFiles();
    for (File currentDir : Objects.requireNonNull(dirList)) {
      // Same digit-ending filter as copyPatchDirectories, so check and fixup cover the same
      // directories; the first incomplete one ends the scan with false.
      if (Pattern.compile("/\\d+$").matcher(currentDir.toString()).find()) {
        File targetDir = new File(targetSqlpatchDirectory.toString(), currentDir.getName());
        File srcDir = new File(sqlpatchDirectory.toString(), currentDir.getName());
        if (!isDirectoryCopied(srcDir, targetDir)) {
          return false;
        }
      }
    }
    return true;
  }


  private boolean isDirectoryCopied(File srcDir, File targetDir) {
    File[] files = srcDir.listFiles();
    // Compares names only: a target file of any size or content counts as copied, and an empty
    // source subdirectory passes even when the target lacks it, since the loop has nothing to
    // check.
    for (File file : files) {
      if (file.isDirectory()) {
        if (!isDirectoryCopied(new File(srcDir.toString(), file.getName()), new File(targetDir.toString(), file.getName()))) {
          return false;
        }
      } else if (!new File(targetDir.toString(), file.getName()).exists()) {
          return false;
      }
    }
    return true;
  }


  private void directoryCopy(File srcDir, File targetDir) throws IOException {
    File[] files = srcDir.listFiles();
    for (File file : files) {
      if (file.isDirectory()) {
        File target = new File(targetDir.toString(), file.getName());
        if (!target.exists() && !target.mkdirs()) {
          logger.info(lang.entxt("ZT_M3", target.getAbsolutePath()));
        }
        directoryCopy(new File(srcDir.toString(), file.getName()), target);
      } else {
        File targetFile = new File(targetDir.toString(), file.getName());
        // Existing target files are kept, which also stops Files.copy, called without options,
        // from throwing FileAlreadyExistsException on a rerun.
        if (!targetFile.exists()) {
          File srcFile = new File(srcDir.toString(), file.getName());
          Files.copy(srcFile.toPath(), targetFile.toPath());
        }
      }
    }
  }
}
