package oracle.upgrade.autoupgrade.utils.rollback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.errors.UPG1009;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.BackupUnit;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.EditType;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.SpFileUtils;

/**
 * Set of utilities used on the RollBack operations.
 */
public class RollbackUtils {
  /**
   * Separator placed between the prefix and the instance name in the hc and id file names, e.g.
   * "hc" + "_" + instance name + ".dat".
   */
  private static final String stringDel = "_";
  private static final Language lang = Language.getInstance();

  /**
   * Static helpers only; the class is never instantiated.
   */
  private RollbackUtils() {
  }

  /**
   * This method will iterate all the changes and based on the EditType will apply the modifications on the file. ADD
   * appends the new value, REMOVE deletes the matching line and REPLACE swaps the matching line for its replacement.
   *
   * @param changeVector containing the new line vs the replacement
   * @param path         The file that is being changed.
   * @param type         Options supported by changeVector {@link EditType} to select the appropriate logic.
   * @param logger       Uplogger object which contains entxt messages.
   * @throws IOException when the file cannot be read or written.
   */
  public static void applyChangesVector(Map<String, String> changeVector, Path path, EditType type, UpgLogger logger) throws IOException {
    logger.info(lang.entxt("START"));
    try {
      logger.infoBoth("LLR_M1", path);
      List<String> content = Files.readAllLines(path);
      logger.infoBoth("LLR_M2");
      logger.infoBoth("LLR_M3", changeVector.size());
      // Each key is the line to match (or to append for ADD); the value is only used by REPLACE as
      // the line written in its place.
      for (Map.Entry<String, String> pair : changeVector.entrySet()) {
        String newText = pair.getKey();
        String oldText = pair.getValue();
        switch (type) {
          case ADD:
            // ADD appends at the end of the file, so applying the same vector twice appends
            // duplicate lines.
            content.add(newText);
            break;
          case REMOVE:
            // indexOf matches a whole line exactly, including surrounding whitespace, and only its
            // first occurrence is removed.
            int rmIndex = content.indexOf(newText);
            // A missing line is skipped instead of failing, so the remaining entries are still
            // applied.
            if (rmIndex < 0)
              continue;
            content.remove(rmIndex);
            break;
          case REPLACE:
            logger.infoBoth("LLR_M4", newText, oldText);
            int replaceIdx = content.indexOf(newText);
            if (replaceIdx < 0)
              continue;
            // Only the first exact match is replaced; later identical lines stay unchanged.
            content.set(replaceIdx, oldText);
            break;
          default:
            logger.warn(lang.entxt("LLR_M6", type.name()));
        }
      }
      logger.infoBoth("LLR_M5", path);
      // The file is rewritten only after every entry has been applied, so an IOException on read
      // leaves it untouched.
      Files.write(path, content, StandardCharsets.UTF_8);
    } catch (IOException e) {
      // IO failures are logged as a warning and passed on, so callers know the file was not changed.
      logger.warn(e.getMessage(), e);
      throw e;
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Given a init or spfile delete all the lines between start and end.
   *
   * @param start the start word.
   * @param end the end word.
   * @param path File path
   * @param logger UpgLogger
   * @throws IOException when the file cannot be read, deleted or written.
   */
  public static void rmLines(String start, String end, Path path, UpgLogger logger) throws IOException {
    logger.info(lang.entxt("START"));
    // A null marker makes this a no-op rather than an error.
    if (start == null || end == null) {
      return;
    }
    // Markers are trimmed, but file lines are not, so a line with leading or trailing spaces never
    // matches.
    String startCln = start.trim();
    String endCln = end.trim();

    logger.info(lang.entxt("RBU_M2", path.toString()));
    logger.info(lang.entxt("RBU_M1", startCln, endCln));

    List<String> lines = Files.readAllLines(path);
    logger.info(lang.entxt("RBU_M3", lines.size()));
    // An empty file has nothing to remove and is not rewritten.
    if (lines.size() == 0) {
      return;
    }

    int startIndex = lines.indexOf(startCln);
    int endIndex = lines.indexOf(endCln);

    // Both markers must be present; otherwise the file is left as is and a warning is logged.
    if (startIndex < 0 || endIndex < 0) {
      logger.warn(lang.entxt("RBU_M4", startCln, endCln, path.toString()));
      return;
    }

    // Removes the range including both marker lines, e.g. start at 2 and end at 4 drops lines 2, 3
    // and 4. If end comes before start, subList throws IllegalArgumentException.
    lines.subList(startIndex, endIndex + 1).clear();
    logger.info(lang.entxt("RBU_M5", lines.size()));

    // The file is deleted before writing, so a failure during the write leaves no file at all.
    Files.deleteIfExists(path);
    Files.write(path, lines, StandardCharsets.UTF_8);

    logger.info(lang.entxt("END"));
  }

  /**
   * Method that will provide all the auxiliary files names.
   *
   * @param instance The instance used to generate the name.
   * @param uc       UpgradeConfig information.
   * @param logger   UpgLogger
   * @return List containing Spfile, init file, hc and id file.
   */
  public static List<Path> getFilesName(Instance instance, UpgradeConfig uc, UpgLogger logger) throws UPG1009 {
    Path init = Paths.get(uc.getSourceOracleBaseConfig(), "dbs", "init" + instance.getInstanceName() + ".ora");
    Path id = Paths.get(uc.getSourceOracleBaseConfig(), "dbs", "id" + stringDel + instance.getInstanceName() + ".dat");
    Path hc = Paths.get(uc.getSourceOracleBaseConfig(), "dbs", "hc" + stringDel + instance.getInstanceName() + ".dat");
    Path spfileFs;
    // For a database registered with srvctl and not on ASM, the spfile name sits in the same
    // directory as the spfile reported by the RAC info; otherwise it is under the "dbs" directory
    // of the source Oracle base config.
    if (uc.getRACInfo().isRegisteredOnSrvctl()) {
      if (SpFileUtils.isASM(uc, logger)) {
        spfileFs = Paths.get(uc.getSourceOracleBaseConfig(), "dbs", "spfile" + uc.getDbUniqueName() + ".ora");
      } else {
        Path parent = Paths.get(uc.getRACInfo().getSpfile()).getParent();
        spfileFs = Paths.get(parent.toString(), "spfile" + uc.getDbUniqueName() + ".ora");
      }
    } else {
      spfileFs = Paths.get(uc.getSourceOracleBaseConfig(), "dbs", "spfile" + uc.getDbUniqueName() + ".ora");
    }
    // Order is fixed: spfile, init, hc, id; callers relying on position must keep it.
    return Arrays.asList(spfileFs, init, hc, id);
  }

  /**
   * It creates a serialiazable POJO ({@link BackupUnit }) and will attempt to serialize to the TEMP directory. if
   * successful will return the Location of the ser file.
   *
   * @return file name used.
   */
  public static String backUpFile(Path source, Instance instance, UpgradeConfig uc, UpgLogger logger) {
    logger.info(lang.entxt("START"));
    // The random UUID prefix keeps backups of the same host and instance from overwriting each
    // other.
    String backupName = uc.path(UpgradeDirectory.TEMP_DIR.name()) + Constants.FILE_SEP + String.join("_", UpgradeUtilities.genUUID(), instance.getHostName(), instance.getInstanceName());
    byte[] fileContent;
    try {
      logger.info(lang.entxt("ROLLU_M1", source.toString(), backupName));
      fileContent = Files.readAllBytes(source);

      String originalFileLocation = source.toString();
      String instanceName = instance.getInstanceName();
      String nodeName = instance.getHostName();
      BackupUnit backupUnit = new BackupUnit(fileContent, originalFileLocation, instanceName, nodeName);
      logger.info(backupUnit.toString());
      ObjectSerializer.serialize(backupUnit, backupName, logger);
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      // Any read or serialize failure aborts the caller with an unchecked exception after logging.
      throw new IllegalStateException(e.getMessage());
    }
    logger.info(lang.entxt("END"));
    return backupName;
  }


  /**
   * Method to restore from the serialized object at the TEMP location.
   *
   * @return {@link BackupUnit }
   * @throws IllegalStateException if the file cannot be read.
   */
  public static BackupUnit restoreBackupFile(String backupFile, UpgLogger logger) {
    Object object;
    try {
      logger.info(lang.entxt("ROLLU_M3", backupFile));
      object = ObjectSerializer.deserialize(backupFile, logger);
    } catch (IOException io) {
      logger.error(io.getMessage(), io);
      throw new IllegalStateException(io.getMessage());
    }
    // The cast throws ClassCastException if the file holds a different serialized type.
    return (BackupUnit) object;
  }


}
