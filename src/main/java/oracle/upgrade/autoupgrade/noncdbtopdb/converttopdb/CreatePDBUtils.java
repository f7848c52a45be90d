package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * Utility methods for non-CDB to PDB upgrade.
 */
public class CreatePDBUtils {

  private static final Language lang = Language.getInstance();

  private CreatePDBUtils() {
  }

  /**
   * Create the directory for a temp file, mapped through the conversion records
   *
   * @param cRecordList      File name mappings (old name to new name)
   * @param tempfile         Temp file path
   * @param dbCreateFileDest Base directory for relative new names, or "N/A"
   * @param upgLogger        Upgrade Logger
   */
  public static void createTempDir(List<PdbConversionOption.CRecord> cRecordList, String tempfile, String dbCreateFileDest, UpgLogger upgLogger) {
    upgLogger.info(lang.entxt("START"));
    String path = assemblePath(cRecordList, tempfile, dbCreateFileDest, upgLogger);
    // "N/A" is the sentinel returned when no mapping applies, and then no directory is created.
    if(path.equals("N/A"))
      return;
    createDirs(Paths.get(path), upgLogger);
    upgLogger.info(lang.entxt("END"));
  }


  /**
   * Assemble the directory path for the temp file
   *
   * @param cRecordList      File name mappings (old name to new name)
   * @param tempfile         Temp file path
   * @param dbCreateFileDest Base directory for relative new names, or "N/A"
   * @param upgLogger        Upgrade Logger
   *
   * @return directory path, or "N/A" if none applies
   */
  public static String assemblePath(List<PdbConversionOption.CRecord> cRecordList, String tempfile, String dbCreateFileDest, UpgLogger upgLogger) {
    upgLogger.info(lang.entxt("START"));
    // Expects tempfile to contain "/"; without one, indexOf returns -1 and substring throws. For
    // "+DATA/x/temp.dbf" the prefix is "+DATA".
    String tempFilePrefix = tempfile.substring(0, tempfile.indexOf("/"));
    for (PdbConversionOption.CRecord record : cRecordList) {
      String oldPath = record.getOldName();

      File newPath = new File(record.getNewName());
      // Only ASM-style old names starting with "+" that share the temp file's prefix are used; the
      // first matching record wins.
      if ((oldPath.startsWith("+")) && oldPath.startsWith(tempFilePrefix)) {
        if (newPath.isAbsolute()) {
          return replacePart(tempfile, oldPath, newPath.toString());
        } else {
          // A relative new name needs a base directory, so without DB_CREATE_FILE_DEST no path can
          // be built.
          if (dbCreateFileDest.equals("N/A")) {
            return "N/A";
          }
          String replacedPath = replacePart(tempfile, oldPath, newPath.toString());
          return dbCreateFileDest + Constants.FILE_SEP + replacedPath;
        }
      }
    }
    upgLogger.info(lang.entxt("END"));
    return "N/A";
  }

  /**
   * Create the directories
   *
   * @param path      directory to create
   * @param upgLogger Upgrade Logger
   */
  private static void createDirs(Path path, UpgLogger upgLogger) {
    try {
      upgLogger.info(lang.entxt("CPUX_M3", path.toString()));
      Files.createDirectories(
          path
      );
    } catch (IOException ioException) {
      // Directory creation failure is logged and swallowed; the caller is not told.
      upgLogger.info(lang.entxt("CPUX_M4", path.toString()), ioException);
    }
  }

  /**
   * Replace oldPart by new one + removing the last file portion of the tempfile
   *
   * @param tempfile Original long filename
   * @param oldPath  getOldName from client mapping
   * @param newPath  getNewName from client mapping
   *
   * @return computed path convenient for CreateDirs
   */
  private static String replacePart(String tempfile, String oldPath, String newPath) {
    String replaced = tempfile.replace(oldPath, newPath);
    // Drops the file name, so "/u01/t/temp.dbf" becomes "/u01/t". This needs at least one "/" in
    // the replaced path.
    return replaced.substring(0, replaced.lastIndexOf("/"));
  }
}
