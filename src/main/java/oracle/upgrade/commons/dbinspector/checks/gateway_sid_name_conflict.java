/*
 * Compares gateway init*.ora files in the source Oracle base home with the same-named files in the
 * target base home. checkCode first gathers regular files named init*.ora from hs/admin. It then
 * does the same in the admin folder of each top-level source directory whose name starts with dg4
 * or pg4. Each file is mapped to the identical relative path under the target home, and
 * fileExistsAndDifferent decides whether that target path is recorded. Any recorded path makes the
 * result a one-column table; otherwise the check returns SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO100;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * 
 *         Check for executed using autopatch
 * 
 */
@CheckInfo(
           contact = "welin",
           fixable = false,
           lastModified = "01/19/23"
)
public class gateway_sid_name_conflict<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends
                                  CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  /*************************************************************************************************************/
  public gateway_sid_name_conflict(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);

    this.PDBCompatible = false;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    // Configured as a warning-level precheck in the autopatch run scope; with fixable false there
    // is no fix step, so conflicts are only reported.
    this.stage = StageMapper.CommonStage.PRECHECKS;
    this.severity = Severity.WARNING;
    this.runScope = CommonRunScope.AUTOPATCH;
  }

  /*************************************************************************************************************/
  @Override
  public Action checkCode(String oh, String conName) throws CommonException {
    String aSourceOrabaseHome = config.getSourceOrabaseHome();
    String aTargetOrabaseHome = config.getTargetOrabaseHome();
    // With no usable target home (the literal N/A, or a path that does not exist) nothing can
    // conflict, so the check passes before any file is read.
    if (aTargetOrabaseHome.equals("N/A") || (!Files.exists(Paths.get(aTargetOrabaseHome)))) {
      return Action.newJavaResult("SUCCESS");
    }
    List<String> conflictingGateways = new ArrayList<>();
    try {
      // hs/admin is optional; when it is absent this pass is skipped and only the dg4/pg4
      // directories are examined.
      if (Files.exists(Paths.get(aSourceOrabaseHome, "hs", "admin"))) {
        // compare initSID.ora, initSID2.ora, init.ora, not listener.ora, not tnsnames.ora

        List<Path> fileList = Files.list(Paths.get(aSourceOrabaseHome, "hs", "admin"))
                                   .filter(path -> Files.isRegularFile(path))
                                   .filter(candidate -> candidate.getFileName()
                                                                 .toString()
                                                                 .startsWith("init"))
                                   .filter(candidate -> candidate.getFileName()
                                                                 .toString()
                                                                 .endsWith(".ora"))
                                   .collect(Collectors.toList());

        for (Path file : fileList) {
          String initFileName = file.getFileName()
                                    .toString();
          Path targetInitFile = Paths.get(aTargetOrabaseHome, "hs", "admin", initFileName);
          if (fileExistsAndDifferent(file, targetInitFile)) {
            conflictingGateways.add(targetInitFile.toString());
          }
        }
      }

      /**
       * search for dg4msql dg4odbc dg4pg4 pg4pg4
       */
      List<Path> dg4List = Files.list(Paths.get(aSourceOrabaseHome))
                                .filter(path -> Files.isDirectory(path))
                                .filter(candidate -> candidate.getFileName()
                                                              .toString()
                                                              .startsWith("dg4") || candidate.getFileName()
                                                                                             .toString()
                                                                                             .startsWith("pg4"))
                                .collect(Collectors.toList());
      Path targetDg4AdminDir;
      Path sourceDg4AdminDir;
      // Each entry is a top-level source directory whose name starts with dg4 or pg4, for example
      // <src>/dg4msql.
      for (final Path sourceDg4Dir : dg4List) {
        // make sure target home has admin
        targetDg4AdminDir = Paths.get(aTargetOrabaseHome, sourceDg4Dir.getFileName()
                                                                      .toString(),
                                      "admin");
        // A gateway directory with no admin folder in the target home cannot conflict, so it is
        // skipped before its source admin folder is listed.
        if (!Files.exists(targetDg4AdminDir)) {
          continue;
        }
        // If the source admin folder does not exist, Files.list throws IOException, which ends the
        // whole check through IO100.
        sourceDg4AdminDir = Paths.get(sourceDg4Dir.toString(), "admin");
        List<Path> fileList = Files.list(sourceDg4AdminDir)
                                   .filter(path -> Files.isRegularFile(path))
                                   .filter(candidate -> candidate.getFileName()
                                                                 .toString()
                                                                 .startsWith("init"))
                                   .filter(candidate -> candidate.getFileName()
                                                                 .toString()
                                                                 .endsWith(".ora"))
                                   .collect(Collectors.toList());

        for (Path file : fileList) {
          String initFileName = file.getFileName()
                                    .toString();
          // The target path keeps the gateway directory name, e.g.
          // <src>/dg4msql/admin/initdg4msql.ora maps to <tgt>/dg4msql/admin/initdg4msql.ora.
          Path targetInitFile = Paths.get(aTargetOrabaseHome, sourceDg4Dir.getFileName()
                                                                          .toString(),
                                          "admin", initFileName);
          if (fileExistsAndDifferent(file, targetInitFile)) {
            conflictingGateways.add(targetInitFile.toString());
          }
        }
      }

    } catch (IOException ex) {
      // Any listing failure, including a missing source home, is rethrown as IO100, and no partial
      // result is returned.
      throw new IO100(ex);
    }
    // Each conflicting target path becomes one row of a table serialized with # as separator under
    // the header Parameter.
    if (!conflictingGateways.isEmpty()) {
      return Action.newJavaResult(engine.serializeTable(conflictingGateways, "#", "Parameter"));
    }
    return Action.newJavaResult("SUCCESS");
  }

  /**
   * A conflict needs an existing target file and contents that differ ignoring case. A missing
   * target, or a source read that yields null, counts as no conflict. A null target read with
   * non-null source content makes equalsIgnoreCase false, so the pair counts as different.
   */
  private boolean fileExistsAndDifferent(Path source, Path target) throws CommonException {
    // if target exists, compare content, if different then record location, no backup, no fix
    if (Files.exists(target)) {
      String sourceContent = Utilities.readFile(source.toString());
      String targetContent = Utilities.readFile(target.toString());
      if (sourceContent != null && !sourceContent.equalsIgnoreCase(targetContent)) {
        return true;
      }
    }
    return false;
  }
}
