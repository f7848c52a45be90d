package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.io.pfile.PFileManager;
import oracle.commonx.io.pfile.PFileEntry;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
           contact = "FREALVAR",
           fixable = true,
           lastModified = "05/25/21"
)
public class hidden_params extends UpgradeCheck {

  /*************************************************************************************************************/
  public hidden_params(ChecksEngine engine) {
    super(engine);
    // Runs in prechecks at recommend level, and is fixable through the PFILE fixup below.
    this.PDBCompatible = false;
    this.fixable = true;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.RECOMMEND;
  }

  /**
   * @return the hidden parameters that are always kept in the PFILEs, in lower case
   */
  public static java.util.Set<String> getExceptions() {
    return PFileManager.underscoreExceptions.entrySet().stream()
                                            .filter(e -> e.getValue() == PFileManager.ExceptionType.ALWAYS)
                                            .map(Map.Entry::getKey)
                                            .collect(Collectors.toSet());
  }

  /*****************************************************************************/
  /**
   * return hidden parameters in the database and not in MODIFIED condition in V$PARAMETER
   * 
   * @param conName
   * @return hidden parameters
   * @throws SQLException 
   *****************************************************************************/
  private List<String> hiddenParameters(String conName) throws SQLException {

    // The ESCAPE clause makes the leading underscore a literal character, so only parameter names
    // starting with "_" match; _oracle_script and modified parameters are excluded.
    String query = String.join(" ", "SELECT name FROM sys.v$parameter",
                               "WHERE name LIKE '\\_%' ESCAPE '\\'",
                               "AND name <> '_oracle_script'", "AND ismodified != 'MODIFIED';");
    return sql.quickSQL(conName, query);

  }

  /*****************************************************************************/
  private boolean isRollingUpgrade(String aConName) throws SQLException {
    // The rolling-upgrade context is queried only on sources at 12.1 or later; older sources are
    // always treated as not rolling.
    if (UpgradeUtilities.cmpVersions(uc.getSourceVersion(), Version.V121) >= 0) {
      String rollingUpgQuery = "SELECT sys_context('userenv','IS_DG_ROLLING_UPGRADE') " +
                               "FROM SYS.DUAL;";
      return (sql.simpleQuery(aConName, rollingUpgQuery).equalsIgnoreCase("TRUE"));
    }
    return false;
  }

  /*****************************************************************************/
  private List<String> paramsToSkip(String aConName) throws SQLException {
    // consider rolling upgrade
    boolean isRollingUpgrade = isRollingUpgrade(aConName);

    // Exceptions marked ALWAYS are always kept; during a rolling upgrade every exception in the
    // map is kept, whatever its type.
    return PFileManager.underscoreExceptions.entrySet()
                                            .stream()
                                            .filter(e -> e.getValue() == PFileManager.ExceptionType.ALWAYS || isRollingUpgrade)
                                            .map(Map.Entry::getKey)
                                            .collect(Collectors.toList());

  }

  /**
   * Hidden parameters of the database that are not obsolete, are set in the
   * PFILE used during the upgrade and are not in the exclusion list.
   * 
   * @param conName
   * @return hidden parameters in alphabetical order
   * @throws Exception 
   */
  private List<String> listOfParamsThatWillBeRemoved(String conName) throws Exception {
    List<String> upgradeParamsToSkip = paramsToSkip(conName);

    List<String> hiddenParams = hiddenParameters(conName);

    Iterator<String> i = hiddenParams.iterator();
    while (i.hasNext()) {
      String parameter = i.next();
      // A parameter is kept only if it is not obsolete and is set in the during-upgrade PFILE;
      // obsolete parameters, and those absent from that PFILE, are dropped.
      if (!engine.parameterIsObsoleted(parameter)) {

        if (engine.getParamFromPFile(parameter, PFileScope.DURING_UPGRADE) == null) {
          i.remove();
          continue;
        }
      } else {
        i.remove();
        continue;
      }

      // The skip list is matched against the lower-cased name; noHiddenParamsInPfile compares
      // getParamName() without lower-casing it.
      if (upgradeParamsToSkip.contains(parameter.toLowerCase())) {
        i.remove();
      }
    }

    // alphabetical order
    hiddenParams.sort(null);
    return hiddenParams;
  }

  /**
   * helper method to loop through frequently used functions of the PFileManager 
   * 
   * @param conName
   * @param pFileManager
   * @return
   * @throws SQLException 
   */
  private boolean noHiddenParamsInPfile(String conName, PFileManager pFileManager) throws SQLException {
    //obtain the list of exceptions
    List<String> exclusionList = paramsToSkip(conName);

    // Returns false on the first hidden entry outside the exclusion list, and every hidden entry
    // met before it is logged.
    for (PFileEntry param : pFileManager.getParamEntriesInPFile()) {
      if (param.isHidden()) {
        logger.info(param.getParamNameWithPrefix());
        if (!exclusionList.contains(param.getParamName())) {
          return false;
        }
      }
    }
    return true;
  }

  /*****************************************************************************/
  @Override
  public Action checkCode(String oh, String conName) throws Exception {

    PFileManager during = engine.getPfDuringUpgPFile();
    PFileManager after = engine.getPfAfterUpgPFile();

    // if neither PFILE holds a hidden parameter outside the exclusion list
    // we can immediately return success
    if (noHiddenParamsInPfile(conName, during) && noHiddenParamsInPfile(conName, after)) {
      return Action.newJavaResult("SUCCESS");
    }

    // hidden parameters present in the PFILE. Should get rid of them somehow.

    List<String> parametersToRemove = listOfParamsThatWillBeRemoved(conName);

    //traces to logger
    logger.info(parametersToRemove.toString());

    // An empty list can still occur here, for example when the hidden parameters in the PFILE are
    // all obsolete or not reported by V$PARAMETER.
    if (parametersToRemove.size() == 0) {
      return Action.newJavaResult("SUCCESS");
    }
    return Action.newJavaResult(String.join("<br>", parametersToRemove));
  }

  /**
   * We do not do anything if removeunderscoreparameters is not set to true.
   * 
   * If set to true, we remove the hidden parameters from PFILE.
   */
  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {

    // A dry run only reports that a fixup exists and changes nothing.
    if (!run) {
      return Action.newJavaFix();
    }

    logger.info(lang.entxt("START"));

    if (!uc.isRemoveUnderscoreParameters()) {
      logger.info(lang.entxt("HP_XM3"));
      return Action.newJavaFix();
    }

    // The list is recomputed at fix time, so it reflects the PFILE state at the moment the fix
    // runs rather than when the check ran.
    List<String> parametersToRemove = listOfParamsThatWillBeRemoved(conName);

    logger.info(lang.entxt("HP_XM1", parametersToRemove.size()));
    logger.info(parametersToRemove.toString());

    for (String hiddenParam : parametersToRemove) {
      logger.info(lang.entxt("HP_XM2", hiddenParam));
      // no value required. No user defined checks need to happen.
      // deleting from the PFILE for both AFTER_UPGRADE and DURING_UPGRADE
      engine.fixUpPfile(hiddenParam, "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
      engine.fixUpPfile(hiddenParam, "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
    }
    logger.info(lang.entxt("END"));
    return Action.newJavaFix();
  }
}
