package oracle.upgrade.commons.dbinspector.tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.io.pfile.PFileManager;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.utils.errors.IO100;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The checks engine of the upgrade: adds the parameter files the upgrade uses, the target home
 * and the target CDB to what every check can ask.
 */
public class ChecksEngine extends CommonChecksEngine<UpgradeConfig, Stage, ContextValues, UpgradeJob> {

  /**
   * Digits, an optional K/M/G/T, an optional B, in any case, with spaces allowed before the unit.
   * For example, "512 mb" matches; decimals and signs do not.
   */
  private static final Pattern SIZE = Pattern.compile("^(\\d+)\\s*([KMGT]?)B?$", Pattern.CASE_INSENSITIVE);

  private final Path beforeUpgPFile;
  private final Path duringUpgPFile;
  private final Path afterUpgPFile;
  private final ExecuteSql sql;

  private ChecksEngine(UpgradeConfig uc, SteadyData<UpgradeConfig, Stage> steadyData, Stage stage,
                       IDbiUtils<UpgradeConfig, Stage, ContextValues, UpgradeJob> dbiUtils,
                       Path beforeUpgPFile, Path duringUpgPFile, Path afterUpgPFile, Path tempDir,
                       UpgLogger logger) {
    super(uc, steadyData, stage, dbiUtils, tempDir, logger);
    this.beforeUpgPFile = beforeUpgPFile;
    this.duringUpgPFile = duringUpgPFile;
    this.afterUpgPFile = afterUpgPFile;
    // The same source or target choice as Check makes. If the two differ, engine queries and check
    // queries reach different databases.
    this.sql = stage.isPre() && !uc.getWorkOption().isUnplugRelocate()
            ? ExecuteSql.execFromSource(logger, uc) : ExecuteSql.execFromTarget(logger, uc);
  }

  public static ChecksEngine newInstance(UpgradeConfig uc, SteadyData<UpgradeConfig, Stage> steadyData, Stage stage,
                                         IDbiUtils<UpgradeConfig, Stage, ContextValues, UpgradeJob> dbiUtils,
                                         Path beforeUpgPFile, Path duringUpgPFile, Path afterUpgPFile,
                                         Path tempDir, UpgLogger logger) {
    return new ChecksEngine(uc, steadyData, stage, dbiUtils, beforeUpgPFile, duringUpgPFile,
        afterUpgPFile, tempDir, logger);
  }

  public UpgradeConfig getUpgradeConfig() {
    return config;
  }

  public boolean dbIsRoot(String conName) {
    // Exact, case-sensitive name of the root container.
    return "CDB$ROOT".equals(conName);
  }

  public PFileManager getPfDuringUpgPFile() {
    return pFile(PFileScope.DURING_UPGRADE);
  }

  public PFileManager getPfAfterUpgPFile() {
    return pFile(PFileScope.AFTER_UPGRADE);
  }

  private PFileManager pFile(PFileScope scope) {
    // Any scope other than BEFORE_UPGRADE or DURING_UPGRADE, null included, selects the
    // after-upgrade file. A new manager is made on each call.
    Path path = scope == PFileScope.BEFORE_UPGRADE ? beforeUpgPFile
        : scope == PFileScope.DURING_UPGRADE ? duringUpgPFile : afterUpgPFile;
    return oracle.upgrade.commons.io.pfile.PFileManager.newSmartInstance(path, logger);
  }

  public String getParamFromPFile(String name, PFileScope scope) {
    return getParamFromPFile(name, scope, false);
  }

  /**
   * @param quiet true not to log a file that cannot be read
   * @return the value of the parameter in the parameter file, null when it is not there
   */
  public String getParamFromPFile(String name, PFileScope scope, boolean quiet) {
    try {
      return pFile(scope).readParamValFromPFile(name);
    } catch (Exception e) {
      if (!quiet) {
        logger.warn(e.getMessage(), e);
      }
      // Returns null both for an absent parameter and for an unreadable file.
      return null;
    }
  }

  /**
   * Changes a parameter in a parameter file of the upgrade: ADD and DELETE add or remove it,
   * UPDATE_OR_ADD sets it, UPDATE_IF_GREATER sets it when the value is a larger size than the
   * one there.
   */
  public void fixUpPfile(String name, String value, PFileOperation operation, PFileScope scope) throws Exception {
    PFileManager pfm = pFile(scope);
    // Read for every operation, so an unreadable file throws even for DELETE or ADD.
    String current = pfm.readParamValFromPFile(name);
    switch (operation) {
      case DELETE:
        pfm.removeParameter(name);
        break;
      case UPDATE_IF_GREATER:
        // Quotes are stripped and both values converted. For example, '2G' against 512M sets 2G. A
        // current value that is no size (-1) is always replaced. A new value that is no size is
        // never set.
        if (current != null && convertToBytes(value.replace("'", "")) <= convertToBytes(current.replace("'", ""))) {
          break;
        }
        // a larger value is set like any other
      case UPDATE_OR_ADD:
        if (current != null) {
          pfm.updateParameterValue(name, value);
          break;
        }
        // an absent parameter is added
      default:
        // ADD, and the fall-through cases, always add the parameter.
        pfm.addParameterToPFile(name, value);
    }
  }

  public void updateParamNameInPFile(String oldName, String newName, PFileScope scope) throws Exception {
    pFile(scope).updateParameterName(oldName, newName);
  }

  public void updateParamNameAndValueInPFile(String oldName, String newName, String newValue, PFileScope scope)
      throws Exception {
    pFile(scope).updateParameterNameAndValue(oldName, newName, newValue);
  }

  /**
   * @return the number of bytes of a size such as 300, 64K, 512M or 2G, -1 when it is no size
   */
  public long convertToBytes(String value) {
    // null and blank input give -1.
    Matcher m = SIZE.matcher(value == null ? "" : value.trim());
    if (!m.matches()) {
      return -1;
    }
    long bytes = Long.parseLong(m.group(1));
    String unit = m.group(2).toUpperCase();
    // K, M, G and T multiply by c_kb once, twice, three and four times
    for (int i = unit.isEmpty() ? 0 : "KMGT".indexOf(unit) + 1; i > 0; i--) {
      bytes *= Constants.c_kb;
    }
    return bytes;
  }

  public boolean parameterIsDefault(String name) {
    Parameter parameter = getAllParameters().get(name);
    // A parameter missing from the list counts as default.
    return parameter == null || parameter.isDefault();
  }

  public boolean parameterIsObsoleted(String name) {
    Parameter parameter = getAllParameters().get(name);
    // A parameter missing from the list counts as not obsoleted.
    return parameter != null && parameter.isObsoleted();
  }

  /**
   * @return the script in the given folder of a home, or else a copy of the bundled one
   * @throws IO100 when neither is there
   */
  public String getScriptToExecute(String scriptName, String localFolder) throws IO100 {
    Path local = Paths.get(localFolder, scriptName);
    // A script present in the home wins over the bundled copy.
    if (Files.isRegularFile(local)) {
      return local.toString();
    }
    return unzipResourceToTemp(getFixUpsFolder() + scriptName, false);
  }

  /**
   * @return the users and roles that a release reserves
   */
  public List<String> getUsersRoles() {
    return Collections.list(steadyData.getReservedUsersRoles().getKeys());
  }

  /**
   * @return the first release that reserves the user or role
   */
  public String getUserOrRoleVersion(String name) {
    return steadyData.getReservedUsersRoles().getString(name);
  }

  public boolean localUndoWillBeEnabledDuringUpgrade(String conName) {
    String query = "SELECT property_value FROM database_properties WHERE property_name = 'LOCAL_UNDO_ENABLED';";
    // A failed query yields null, so it reads as false.
    return "TRUE".equalsIgnoreCase(sql.simpleQueryNoError(conName, query));
  }

  /**
   * @return true when no target CDB is set or it does not answer
   */
  public boolean targetCdbUnavailable() {
    // With no target CDB configured, no query is sent.
    return !config.getOptionalTargetCdb().isPresent()
        || ExecuteSql.execFromTargetCDB(logger, config).simpleQueryNoError("CDB$ROOT", "SELECT 1 FROM dual;") == null;
  }

  public boolean isRemoteTargetCDBAvailable(String conName) {
    // Goes through the database link from conName; null means the link did not answer.
    return sql.simpleQueryNoError(conName, "SELECT 1 FROM dual@" + config.getDBLink4TargetCDBROOT() + ";") != null;
  }

  /**
   * Compares the space the archived and flashback logs of the upgrade need with the recovery area
   * of the target CDB.
   *
   * @param diskSpace true to compare with the free disk space of its location, false with its
   *                  free space within its size limit
   * @return SUCCESS, or the location, the space needed and the space there, split by '#'
   */
  public String checkTargetMinRecoveryAreaSize(boolean diskSpace) throws SQLException {
    ExecuteSql target = ExecuteSql.execFromTargetCDB(logger, config);
    String dest = target.simpleQuery("CDB$ROOT", "SELECT value FROM v$parameter WHERE name = 'db_recovery_file_dest';");
    // With no recovery area set there is nothing to compare, so the check passes.
    if (dest == null || dest.trim().isEmpty()) {
      return "SUCCESS";
    }
    // Steady data sizes are scaled by c_kb. For example, 100 plus 50 gives 150·c_kb bytes.
    long needed = (steadyData.get_pMinArchiveLogGen() + steadyData.get_pMinFlashbackLogGen()) * Constants.c_kb;
    // The disk variant reads the path on this machine; File.getUsableSpace gives 0 when the path
    // is not there.
    long free = diskSpace ? new File(dest.trim()).getUsableSpace()
        : Long.parseLong(target.simpleQuery("CDB$ROOT", "SELECT space_limit - space_used FROM v$recovery_file_dest;").trim());
    // The '#' join matches Check's DELIMITER_CHAR, so the three fields fill {1}, {2} and {3} of
    // the check's messages.
    return free >= needed ? "SUCCESS" : String.join("#", dest.trim(), displayBytes(needed), displayBytes(free));
  }
}
