/*
 * Runs DBMS_PDB.CHECK_PLUG_COMPATIBILITY for the target PDB against the XML descriptor, then reads
 * the plug-in violations and keeps those that the compatibility predicate accepts. The step fails
 * with UPG3003, listing every kept violation, only when the check printed NO and at least one
 * violation was kept. A SQLException from the check or the violation query becomes UPG3000 with
 * the database error code. action does this work both as the conversion action and, through
 * executeStep, as a drain step.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;

import oracle.commons.context.Constants;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3003;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class executes {@code DBMS_PDB.CHECK_PLUG_COMPATIBILITY} and decides
 * to continue the process.
 * <p>
 * By default, the decision to continue an upgrade is based on any ERROR violations
 * found inside {@code PDB_PLUG_IN_VIOLATIONS} table. A {@link BiPredicate} can be
 * passed to override the default behavior.
 */
public class CheckPluginCompatibility extends AbstractNonCDBToPDB implements DrainStep
{

  private final String targetPdbName;
  /**
   * Computed once per instance, after the superclass constructor returns, so the same descriptor
   * path is logged and embedded in the PL/SQL block.
   */
  private final String xmlDescFullPath = getNonCDBToPDBProperties().getXmlDescFullPath();

  /**
   * Decides which violations block the conversion; a violation for which it returns false is only
   * logged.
   */
  private final BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate;

  private String errorMessage;

  /**
   * Error violations block, except version mismatches and pending app-root-to-PDB conversions,
   * which AppRootToPdb handles. SQL patch errors block only when the source version is higher than
   * the target; for example, a source of 19 and a target of 21 make cmpVersions negative, so the
   * patch error is ignored.
   */
  public static final BiPredicate<PluginViolation, UpgradeConfig> ERROR_PREDICATE = (violation, uc) ->
      violation.getType() == PluginViolation.Type.ERROR
          && !violation.hasCause(PluginViolation.PluginCause.VERSION_MISMATCH)
          && !violation.hasCause(PluginViolation.PluginCause.APP_ROOT_TO_PDB)
          && (
            !violation.hasCause(PluginViolation.PluginCause.SQLPATCH)
                || UpgradeUtilities.cmpVersions(uc.getSourceVersion(), uc.getTargetVersion()) > 0);

  /**
   * Selects warnings other than the non-CDB-to-PDB notice; it is not the default, so a caller has
   * to pass it in.
   */
  public static final BiPredicate<PluginViolation, UpgradeConfig> WARNING_PREDICATE = (violation, uc) ->
      violation.getType() == PluginViolation.Type.WARNING &&
          !violation.hasCause(PluginViolation.PluginCause.NONCDB_TO_PDB);

  public CheckPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties,
                                  BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate) {
    super(nonCDBToPDBProperties);
    targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
    // A null predicate falls back to ERROR_PREDICATE, so compatibilityPredicate is never null when
    // violations are filtered.
    this.compatibilityPredicate = compatibilityPredicate != null ? compatibilityPredicate
        : ERROR_PREDICATE;
  }

  public CheckPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties) {
    this(nonCDBToPDBProperties, ERROR_PREDICATE);
  }

  @Override
  public void action() throws AutoUpgException {
    updateMessageAndDetails(getMessage(), lang.txt("CHECK_PLUG_IN_MSG"));
    upgLogger.info(lang.entxt("CHECK_PLUG_IN_MSG"));
    upgLogger.info(lang.entxt("CHECK_PLUG_IN", xmlDescFullPath));
    execCheckPlugIn();
    upgLogger.info(lang.entxt("CHECK_PLUG_IN_OK"));
    updateDetails(lang.txt("END_PLUG_IN_MSG"));
    upgLogger.info(lang.entxt("END_PLUG_IN_MSG"));
  }

  /**
   * @throws UPG3003 Plug in compatibility failed.
   */
  private void execCheckPlugIn() throws AutoUpgException {
    try {
      List<PluginViolation> violations = getReportableViolations();
      if (violations.size() > 0) {
        StringBuilder sb = new StringBuilder(Constants.NEW_LINE);
        for (PluginViolation row : violations) {
          sb.append(row.getReportableString()).append(Constants.NEW_LINE);
        }
        throw new UPG3003(lang.txt("CHECK_PLUG_IN_FAILURE", sb.toString()));
      }
    } catch (SQLException e) {
      // The cast is needed because setStatusErrorMsg is not typed to return UPG3000 itself.
      throw (UPG3000) new UPG3000().setStatusErrorMsg(
          lang.entxt("DATABASE_ERROR", e.getErrorCode())
      );
    }
  }

  List<PluginViolation> getReportableViolations() throws SQLException {
    String chkPlugIn = getPluginOutput();
    upgLogger.info(lang.entxt("CHECK_PLUGIN_COMPATIBILITY", chkPlugIn));

    List<PluginViolation> plugInViolations = getPDBPlugInViolations(true);
    List<PluginViolation> nonIgnorableInViolations = getNonIgnorableViolations(plugInViolations);
    // Both conditions are required. If the check printed YES, kept violations are ignored, and an
    // empty result lets the step pass.
    if (nonIgnorableInViolations.size() > 0 && chkPlugIn.equals("NO")) {
      return nonIgnorableInViolations;
    }
    return Collections.emptyList();
  }

  String getPluginOutput() throws SQLException {
    return getExecuteSql(true).simpleQuery(getChkPlgStmt());
  }

  /**
   * Applies the same predicate filter to the violations fetched with the false flag, without
   * running the compatibility check first.
   */
  List<PluginViolation> getQueryResults() throws SQLException {
    return getNonIgnorableViolations(
        getPDBPlugInViolations(false)
    );
  }

  private List<PluginViolation> getNonIgnorableViolations(
      List<PluginViolation> plugInViolations) {

    List<PluginViolation> nonIgnorableInViolations = new ArrayList<>();
    for (PluginViolation violation : plugInViolations) {
      String reportableString = violation.getReportableString();
      // The predicate receives the current upgrade config, so version-dependent rules such as the
      // SQL patch case see the actual source and target versions.
      if (!compatibilityPredicate.test(violation, upgcfg)) {
        upgLogger.info(lang.entxt("NCP_M2", reportableString));
        continue;
      }
      upgLogger.info(lang.entxt("NCP_M3", reportableString));
      nonIgnorableInViolations.add(violation);
    }
    upgLogger.info(lang.entxt("NCP_M4", nonIgnorableInViolations.size()));
    return nonIgnorableInViolations;
  }

  private String getChkPlgStmt() {
    // The block prints only YES or NO through DBMS_OUTPUT, with feedback off so no completion
    // message is added. getReportableViolations can therefore compare the returned text directly
    // with NO.
    return String.join(
        Constants.NEW_LINE,
        "SET feedback off SERVEROUTPUT ON",
        "DECLARE",
        "  compatibleOK  boolean ;",
        "  compatibleStr VARCHAR2(3) ;",
        "BEGIN",
        "  compatibleOK  := DBMS_PDB.CHECK_PLUG_COMPATIBILITY(pdb_descr_file => '" + escapeLiteral(xmlDescFullPath) + "', pdb_name => '" + escapeLiteral(targetPdbName) + "');",
        "  compatibleStr := (CASE when compatibleOK then 'YES' else 'NO' end);",
        "",
        "  DBMS_OUTPUT.PUT_LINE(compatibleStr);",
        "END;",
        "/",
        ""
    );
  }

  /**
   * Double single quotes so the value can be embedded in a SQL string literal.
   */
  private static String escapeLiteral(String value) {
    // Doubling quotes keeps a name such as O'Brien inside its literal as O''Brien, so the call's
    // arguments cannot end early.
    return value == null ? null : value.replace("'", "''");
  }

  @Override
  public void executeStep() throws AutoUpgException {
    action();
  }

  @Override
  public String getMessage() {
    return lang.txt("CHECK_PLUG_IN_MSG_SHORT");
  }

  @Override
  public Optional<String> getErrorMessage() {
    return Optional.ofNullable(errorMessage);
  }
}
