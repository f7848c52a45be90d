package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.Stoppable;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.wallet.KeyStoreUtils;
import oracle.commonx.utils.wallet.WalletStatus;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBLogWriter;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgInterruptedException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3007;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.TdeContext;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteUpgradeProcess;

/*
 * The superclass for all NonCDBToPDB internal classes
 * Please add members and methods which are common for all
 * subclasses.
 */
public abstract class AbstractNonCDBToPDB extends BackBone implements Stoppable  {

  /** Configuration for the PDBs that we are going to create
   * and auxiliary methods to handle them
   */
  private final NonCDBToPDBProperties nonCDBToPDBProperties;

  /** original container */
  final Container container;
  /** target PDB name */
  final String targetPdbName;
  /** List of error messages for execution alerts. */
  final List<String> errorList = new ArrayList<>();
  /** Unique conversion logger */
  final UpgLogger upgLogger;
  /** Environment for current configuration */
  protected final UpgradeConfig upgcfg;
  /** LF stage for the current conversion */
  final Stage stage;
  /** Resource language handler */
  final Language lang = Language.getInstance();

  /** Whether the database is RAC enabled */
  final boolean isRAC;
  /** Container name **/
  final String conName;
  /** Whether the work option is unplug **/
  final boolean isUnplugCase;

  /** no match condition for plugin compatibility step */
  final Pattern unmatchablePattern = Pattern.compile("$^");
  /** parallel clause for PDB creation */
  final int parallelPdbCreationClause;

  /** SQL executor for the original database */
  final ExecuteSql originalDBSql;
  /** SQL executor for the target container database */
  final ExecuteSql targetDBSql;

  /**
   * Creates a new subclass from the data contained in ncp object.
   *
   * @param nonCDBToPDBProperties POJO for CDB creation and current
   *                           configuration
   */
  AbstractNonCDBToPDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
    super(nonCDBToPDBProperties.getJobId());
    this.nonCDBToPDBProperties = nonCDBToPDBProperties;
    this.container = getNonCDBToPDBProperties().getContainer();
    this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
    this.parallelPdbCreationClause = nonCDBToPDBProperties.getParallelClause();
    this.upgLogger = nonCDBToPDBProperties.getLogger();
    this.upgcfg = nonCDBToPDBProperties.getUc();
    this.stage = getNonCDBToPDBProperties().getStage();
    // In the unplug case queries target the container itself; otherwise they run against the root
    // of the target CDB.
    this.conName = upgcfg.getWorkOption().isUnplug() ? container.getName() : "CDB$ROOT";
    this.isRAC = upgcfg.getRACInfo().isClusterwareResource();
    this.isUnplugCase = upgcfg.getWorkOption().isUnplug();
    this.originalDBSql = nonCDBToPDBProperties.getOriginalDBSql();
    this.targetDBSql = nonCDBToPDBProperties.getTargetCDBSql();
  }

  /**
   * Autonomous method that performs a concrete task of
   * the CDB creation.
   *
   * @throws CommonException library exception.
   */
  public abstract void action() throws CommonException;

  /*** Getters and Setters ***/
  public NonCDBToPDBProperties getNonCDBToPDBProperties() {
    return this.nonCDBToPDBProperties;
  }

  /**
   * Get current TDE setup in context for current PDB.
   * @return TDEContext representing current pdb configuration for TDE
   */
  TdeContext getTdeContext() {
    return TDEUtils.getSourceTdeContextOrElse(getJob(), targetPdbName);
  }

  /**
   * Execute a custom script from a given sql command file, outputs to the
   * given output file and raise a custom user error message if it fails.
   * @param sqlCmdFile  The .sql file to be executed against the database.
   * @param outputPath The output file for the execution tracking.
   * @param ignorePattern A pattern for include / exclude each output
   *                      line from the execution.
   * @param error A custom error message which will be raised if the
   *              process fails.
   * @throws AutoUpgException An exception for executing the sql statements.
   */
  void execScript(Path sqlCmdFile, Path outputPath, Pattern ignorePattern, Function<String, AutoUpgException> error,
    List<SqlplusReplacement> sqlReplacements, boolean includeViolationsInError) throws AutoUpgException {
    try {
      upgLogger.info(lang.entxt("EXECUTING_STMT_FROM_NCDB",sqlCmdFile.getFileName().toString()));
      // For a PDB upgrade the script runs through the original database's environment; otherwise
      // through the target CDB's.
      final boolean executeInTarget = !nonCDBToPDBProperties.getUc().getWorkOption().isPdbUpgrade();
      final ExecuteUpgradeProcess execProcess = new ExecuteUpgradeProcess(
          getExecuteSql(executeInTarget).getEnv(), upgLogger);
      final Process process = execProcess.startNonSilentSqlProcessWithLogin(upgcfg,
          "CDB$ROOT");
      // The process is registered in the properties before it is fed input, so an abort can reach
      // it while it runs.
      getNonCDBToPDBProperties().addProcess(process);

      try (NonCDBLogWriter logWriter = NonCDBToPDBHelper.getLogWriter(
          outputPath, errorList, ignorePattern, upgLogger)) {

        try {
          TDEUtils.executeSQLWithProcess(
              process,
              UpgradeUtilities.readFileToAry(sqlCmdFile.toString()),
              sqlReplacements,
              Collections.singletonList((Consumer<String>) logWriter::processLine),
              upgLogger);
        } catch (CommonException e) {
          throw AutoUpgException.convertToUpgrade(e);
        }

        // A non-zero exit only raises UPG3007 when an abort was initiated; other failures are
        // reported through the lines collected in errorList.
        if (process.exitValue() != 0 && getNonCDBToPDBProperties().isAbortInitiated()) {
          UPG3007 upg3007 = new UPG3007();
          upg3007.setStatusErrorMsg(upg3007.getCustomCause(false));
          throw upg3007;
        }
      }
      // errorList is a field and never cleared here, so errors from an earlier call on the same
      // step are reported again.
      if (errorList.size() != 0) {
        upgLogger.error(lang.entxt("DATABASE_ERROR", errorList));
        // With violations requested the error text comes from PDB_PLUG_IN_VIOLATIONS rather than
        // from the script output; it may be empty when no pending rows exist.
        if (includeViolationsInError) {
          AutoUpgException ae = error.apply(getPluginViolationExceptionMessage());
          ProgressManager.processAuException(this, upgLogger, ae, ae.getMessage());
          throw ae;
        }
        // Just throwing the first error at this point.
        AutoUpgException ae = error.apply(errorList.get(0));
        ProgressManager.processAuException(this, upgLogger, ae, ae.getMessage());
        throw ae;
      }
    } catch (IOException e) {
      AutoUpgException ae = AutoUpgException.convertToUpgrade(new IO102(e));
      String message = lang.entxt("IO_ERROR");
      ProgressManager.processAuException(this, upgLogger, ae, message);
      upgLogger.error(message, e);
      throw ae;
    } catch (InterruptedException ie) {
      // The interrupt flag is restored before converting, so callers can still see the thread was
      // interrupted.
      Thread.currentThread().interrupt();
      AutoUpgInterruptedException ae = new AutoUpgInterruptedException(ie);
      String message = lang.entxt("SR_INTERRUPTION");
      ProgressManager.processAuException(this, upgLogger, ae, message);
      upgLogger.error(message);
      throw ae;
    }
  }

  /**
   * This method retrieves all plugin violations in the target container to the
   * target container database.
   *
   * @param onlyPendingRows true if only pending rows are requested. otherwise
   *                        returns all the entries for the plugin violations
   * @return The report of plugin violations in the target container.
   */
  public List<PluginViolation> getPDBPlugInViolations(boolean onlyPendingRows)
    throws SQLException {
    List<PluginViolation> plugInViolations;
    //Get the plugin violations in the target CDB.
    final boolean executeInTarget = !nonCDBToPDBProperties.getUc().getWorkOption().isPdbUpgrade();
    List<String> plugInViolationRows = getExecuteSql(executeInTarget)
        .quickSQL(getPluginViolationQuery(onlyPendingRows));
    upgLogger.info(lang.entxt("NCP_M1",plugInViolationRows.size()));

    // Parse the plug in violations into PluginViolation Pojos
    plugInViolations = new ArrayList<>();
    for(String row: plugInViolationRows) {
      // Each row carries nine fields joined by ":_:"; columns 3, 4 and 8 must parse as integers or
      // NumberFormatException propagates.
      String[] columns = row.split(":_:");
      PluginViolation violation = new PluginViolation(columns[0], columns[1], columns[2],
          Integer.parseInt(columns[3]), Integer.parseInt(columns[4]),
          columns[5], columns[6], columns[7], Integer.parseInt(columns[8]));
      plugInViolations.add(violation);
    }
    return plugInViolations;
  }

  /**
   * Get Plugin violations for the error report. The plugin violations
   * are created by the custom sql query executed by sql plus in the target
   * database.
   *
   * @return A list of plugin violations. An empty list if none has been found.
   */
  List<String> getPluginViolationsReport() {
    try {
      return this.getPDBPlugInViolations(true).stream()
          .map(PluginViolation::getReportableString)
          .collect(Collectors.toList());
    } catch (SQLException e) {
      upgLogger.error(lang.entxt("DATABASE_ERROR", e.getErrorCode()) ,e);
      // A query failure is turned into a one-entry report holding the exception text instead of
      // failing the error path.
      return Collections.singletonList(e.toString());
    }
  }

  /**
   * Prepare the exception message concatenating all plugin violations.
   *
   * @return Report of the plugin violations according to previous execution
   * elements.
   */
  String getPluginViolationExceptionMessage() {
    final String violations = String.join(Constants.NEW_LINE, getPluginViolationsReport());
    String errorText;
    if (!violations.isEmpty()) {
      String pluginViolations = lang.entxt(
          "PLUGIN_VIOLATIONS",
          targetPdbName,
          upgcfg.getTargetCdb(),
          violations);
      upgLogger.warn(pluginViolations, lang.txt("PLUGIN_VIOLATIONS", targetPdbName,
        upgcfg.getTargetCdb(), violations));
      // The leading "#" marks the text as a violations report; an empty report yields an empty
      // string, not "#".
      errorText = "#" + pluginViolations;
    } else {
      errorText = "";
    }
    return errorText;
  }

  /**
   * Gets the plugin violations query. It gets the pending rows only for the noncdb2pdb
   * current pdb.
   *
   * @param onlyPendingRows the filter to apply to the query statement for the pending rows.
   * @return The plugin violation query.
   */
  private String getPluginViolationQuery(boolean onlyPendingRows) {
    return String.join(Constants.NEW_LINE,
        "set longchunksize 32000",
        " set long 32000",
        " set linesize 32000",
        "select name || ':_:' ||",
        "       cause || ':_:' ||",
        "       type || ':_:' ||",
        "       error_number || ':_:' ||",
        "       line || ':_:' ||",
        "       to_clob(replace(message, chr(10), '')) || ':_:' ||",
        "       status || ':_:' ||",
        // Strip line feeds from the action text.
        "       replace (action, chr(10), '') || ':_:' ||",
        "       con_id || ':_:'",
        "from SYS.PDB_PLUG_IN_VIOLATIONS ",
        "where upper(name) = upper('" + String.valueOf(targetPdbName).replace("'", "''") + "') and",
        onlyPendingRows ? "status = 'PENDING'" : "1=1",
        "order by time;");
  }

  /**
   * Retrieves the execute SQL task object to the requested container
   *
   * @param targetCDB true if the target CDB is requested. 'false' to
   *    retrieve the source database.
   * @return The ready to execute SQL task to the database.
   */
  final ExecuteSql getExecuteSql(boolean targetCDB) {
    return targetCDB ? nonCDBToPDBProperties.getTargetCDBSql() : nonCDBToPDBProperties.getOriginalDBSql();
  }

  /**
   * The database service to operate with PDBs for a given
   * container database.
   * @param targetCDB {@code True} if target database, {@code false} source database.
   * @return The database service apt for doing operations at {@code container}'s
   *         container database.
   */
  final Database getDatabase(boolean targetCDB) {
    return targetCDB ? nonCDBToPDBProperties.getTargetCDBDB() : nonCDBToPDBProperties.getOriginalDB();
  }

  /**
   * The PDB options for a container.
   * @return PDB options for a {@code container}
   */
  PDBOptions getPdbOptions() {
    return upgcfg.getPdbOptions(container);
  }

  /**
   * Get plugin incompatibilities list length.
   *
   * @param predicate The CheckPluginCompatibility predicate.
   * @return The query execution predicate result.
   */
  int queryResultCount(BiPredicate<PluginViolation, UpgradeConfig> predicate)
    throws AutoUpgException {

    final CheckPluginCompatibility check = new CheckPluginCompatibility(getNonCDBToPDBProperties(), predicate);

    try {
      // Only the number of matching violations is returned; a query error becomes UPG3000.
      return check.getQueryResults().size();
    } catch (SQLException e) {
      throw new UPG3000(e);
    }
  }

  /**
   * Deletes safely a file from the file system.
   *
   * @param path The file to delete.
   */
  void deleteFileLogException(Path path) {
    try {
      Files.deleteIfExists(path);
    } catch (IOException e) {
      upgLogger.warnBoth(e, "KEY_FILE_DELETE_FAILED");
    }
  }

  /**
   * Get the wallet status
   *
   * @param sql The database SQL target.
   * @param conName The database container name for opened keystore query.
   */
  WalletStatus getWalletStatus(ExecuteSql sql, String conName) throws SQLException {
    // A null final argument is passed as-is to the keystore lookup.
    return KeyStoreUtils.getKeyStoreDetailsForPdb(sql, conName, upgLogger, null).getWalletStatus();
  }

  @Override
  public void stopNow() {
    String taskName = UpgradeUtilities.getClassName(this.getClass());
    // Stopping only logs and prints an abort notice; the running step is not interrupted here.
    upgLogger.info(lang.entxt("LIMITED_ABORT_MSG", taskName),
                   lang.txt("LIMITED_ABORT_MSG", taskName));
    StdUtil.println(lang.txt("LIMITED_ABORT_MSG", taskName));
  }
}
