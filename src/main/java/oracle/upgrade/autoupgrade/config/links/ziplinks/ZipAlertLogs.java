package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.autoupgrade.config.OracleHomeValidator;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.commonx.helpers.ZipUtils;
import oracle.commonx.io.StdUtil;
import oracle.upgrade.commons.io.pfile.PFileManager;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * In this case we have to extract the alert log. The Oracle Home is known and we are searching of it, 
 * the flow starts from the oracleHome of every single SID to understand if the file is present and we add it to the output.
 * 
 * ZIP_ALERT_LOG directive:
 *  With the {@link Settings} file present, it's able to extract the trace dir, and generating the zip.
 *  Otherwise with the Before Pfile.
 */
public class ZipAlertLogs extends ZipLink
{
  private ZipContainer zipContainer;

  /**
   * Starting point of the Zip Alert Log
   *  See {@link ZipLink} main methods
   */
  @Override
  public void process(ZipContainer zipContainer)
  {
    this.zipContainer = zipContainer;
    getAlertLogPath();
    nextLink(zipContainer);
  }

  /**
   * getAlertLogPath
   * Control the alert Log path to add to the output
   * The criteria:
   *    1. Use {@link UpgradeConfig#getTraceDir} when the {@link Settings} and a trace dir are available
   *    2. Otherwise look into the standard oraBase, first with the SID without its last character :- ImpostorDBUniqueName
   *    3. Then with the db_unique_name from the before Pfile
   */
  private void getAlertLogPath() {
    List<String> sids = zipContainer.getSIDs();
    Map<String, String> sidOracleHome = this.zipContainer.getSIDOracleHome();
    Settings settings = zipContainer.getSettings();
    Map<String, String> targetsCDBSID = this.zipContainer.getTargetsCDB();
    // CDB targets are always searched through the oracle base, before the SIDs and whether or not
    // settings are present.
    for (String targetSID : targetsCDBSID.keySet()) {
      getAlertByProcess(targetSID, targetsCDBSID.get(targetSID));
    }
    for (String sid : sids) {
      String oracleHome = sidOracleHome.get(sid);

      // Every SID must have a home in the map; a missing home stops the zip with ZIP_INVALID_HOME.
      if (oracleHome == null) {
        throw new ConfigurationError(ZipUtils.lang.txt("ZIP_INVALID_HOME",sid));
      }

      if (settings == null) {
       getAlertByProcess(sid,oracleHome);
       continue;
       }
      Optional<UpgradeConfig> opcUc = settings.findOptionalUpgradeConfigFromSID(sid);
      if (!opcUc.isPresent()) {
        getAlertByProcess(sid,oracleHome);
        continue;
      }

      UpgradeConfig uc = opcUc.get();
      // "N/A" marks a config with no known trace dir, so the search falls back to the oracle base
      // lookup.
      if (uc.getTraceDir().equals("N/A")) {
        getAlertByProcess(sid, oracleHome);
        continue;
      }
      String traceDir = uc.getTraceDir();
      getAlertByTraceDir(sid, traceDir, oracleHome);
    }
  }

  /**
   * Collects the alert log from the given trace dir, falling back to the
   * oracle base lookup when it is not there.
   *
   * @param sid
   * @param traceDir
   * @param oracleHome
   */
  private void getAlertByTraceDir(String sid, String traceDir,String oracleHome) {
    StringBuilder alertLogPath = new StringBuilder();
    String alertLog = "alert_" + sid + ".log";
    alertLogPath.append(traceDir).append(Constants.FILE_SEP).append(alertLog);
    File alertFile = new File(alertLogPath.toString());
    // When the alert log is not in the configured trace dir, the oracle base lookup is tried as a
    // fallback instead of giving up.
    if (alertFile.exists()) {
      String alertLogPathString = alertLogPath.toString();
      String option = "oBuffer"; //TODO Get the proper option
      StdUtil.println(ZipUtils.lang.txt("ZIP_ALERT_LOG", sid, option));
      fillZipWrapper(alertLogPathString, traceDir);
      return;
    }
    getAlertByProcess(sid, oracleHome);
  }

  /**
   * Searches the alert log under the oracle base of the given home.
   *
   * @param sid
   * @param oracleHome
   */
  private void getAlertByProcess(String sid,String oracleHome) {
    UpgLogger noLogger = Utilities.getNoLoggingLogger();
    String orabase = OracleHomeValidator.runUtility(oracleHome, OracleHomeValidator.OhUtility.orabase, noLogger);

    // COLLECTION AND PREPARING THE PATH ------------------------------------------------------------------ //
    // Try the first and second possibility, otherwise, read the pfile and extract the db_unique_name.
    // With the db_unique_name, alertLogPath would look like:
    //orabase + /diag/rdbms/<db_uniquename>/<sid>/trace/alert_<sid>.log

    // 1- Try with impostorDBUniqueName ---------------------------------------------------------------------------
    String impostorDbUniqueName = sid.substring(0, sid.length() - 1);
    // 1.1- Case Sensitive impostor DB
    if (checkAlertLogPath(orabase, impostorDbUniqueName, sid)) return;

    // 1.2- Case Non Sensitive impostor database
    if (checkAlertLogPath(orabase, impostorDbUniqueName.toLowerCase(), sid)) return;

    // 2- Try with DBUniquename --------------------------------------------------------------------------------

    // 2.1- Case Sensitive uniquename (nearly impossible)
    if (checkAlertLogPath(orabase, sid, sid)) return;

    // 2.2- Case Non Sensitive uniquename (nearly impossible)
    if (checkAlertLogPath(orabase, sid.toLowerCase(), sid)) return;

    // 3- Try with value from before Pfile.--------------------------------------------------------------------

    String dbUniqueName = getDBUniqueNameByBeforePfile(sid);
    // An empty name means no before pfile or no db_name in it; nothing more can be tried, so the
    // search ends silently.
    if (dbUniqueName.equals("")) {
      return;
    }

    // 3.1- Case Sensitive uniquename
    if (checkAlertLogPath(orabase, dbUniqueName, sid)) {

    }
    else {
      // 3.2- Case Non Sensitive uniquename
      if (checkAlertLogPath(orabase, dbUniqueName.toLowerCase(), sid)) {

      }
      else {
         return;
      }
    }

    // Reached only when step 3 found the log, so the pfile name is printed as the source of the
    // unique name.
    String beforePfileFromSID = PFileScope.BEFORE_UPGRADE.getFileName(sid);
    StdUtil.println(ZipUtils.lang.txt("ZIP_ALERT_LOG", sid, beforePfileFromSID));
  }

  private String getDBUniqueNameByBeforePfile(String sid)
  {
    String sidLogDirParam = this.zipContainer.getSIDLogDirParam().get(sid);
    String beforeName = PFileScope.BEFORE_UPGRADE.getFileName(sid);
    File beforePFile = new File(sidLogDirParam + Constants.FILE_SEP + Directories.TEMP_DIR.val() + Constants.FILE_SEP + beforeName);
    if (!beforePFile.exists()) {
      return "";
    }
    PFileManager pFileManager = PFileManager.newSmartInstance(beforePFile,Utilities.getNoLoggingLogger());
    String dbUniqueName = pFileManager.readParamValFromPFile("db_unique_name");
    String dbName = pFileManager.readParamValFromPFile("db_name");
    String dbUniqueNameResult = "";
    // db_unique_name is used only when db_name is also present; with db_name alone, db_name is
    // used. Quotes are removed, so 'ORCL' becomes ORCL.
    if (dbName != null && dbUniqueName != null)
    {
      dbUniqueNameResult = dbUniqueName.replaceAll("'","");
    }
    if (dbName != null && dbUniqueName == null)
    {
      dbUniqueNameResult = dbName.replaceAll("'","");
    }

    return dbUniqueNameResult;
  }

  /**
   * checkAlertLogPath
   *  Builds the path of alert_<sid>.log under orabase/diag/rdbms/<dbUniqueName>/<sid>/trace.
   *  If it exists, it adds the file to zipwrapper to zip it.
   * @param orabase
   * @param dbUniqueName
   * @param sid
   * @return true if the alert log was found
   */
  private boolean checkAlertLogPath(String orabase, String dbUniqueName, String sid) {
    String traceDir = String.join(Constants.FILE_SEP, orabase, "diag", "rdbms", dbUniqueName, sid, "trace");
    String alertLogAbsPath = String.join(Constants.FILE_SEP, traceDir, "alert_" + sid + ".log");
    File alertFile = new File(alertLogAbsPath);
    if (alertFile.exists())
    {
      fillZipWrapper(alertLogAbsPath, traceDir);
      StdUtil.println(ZipUtils.lang.txt("ZIP_ALERT_LOG", sid, dbUniqueName + Constants.FILE_SEP + sid));
      return true;
    }
    else {
      return false;
    }
  }

  private void fillZipWrapper(String fullAlertPath, String tracePath) {
    ZipWrapper alertLogWrapper = new ZipWrapper();
    // Drops the last path part of the trace dir, so the file is stored relative to its parent.
    // With .../orcl/ORCL/trace the entry keeps the trace/alert_ORCL.log part.
    String choppedOffFile = ZipUtils.removeLastWord(tracePath);
    alertLogWrapper.addToWrapper(fullAlertPath, choppedOffFile);
    zipContainer.addZipWrapperToList(alertLogWrapper);
  }
}
