package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This pre-check is executed to support the execution of the ReplayUpgrade feature.
 */
@CheckInfo(
    contact = "dbadev4",
    fixable = false,
    lastModified = "09/01/25"
  )
public class replay_upgrade_support extends UpgradeCheck {
  /**
   * The trailing semicolon is part of the text passed to simpleQueryNoError. The same text is also
   * quoted back in the parsing-error message.
   */
  final String sqlQueryReplay = "SELECT property_value FROM sys.database_properties "+
  "WHERE property_name='PDB_UPGRADE_SYNC';";

  public replay_upgrade_support(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    // The check exists only from release 21 onwards.
    introducedInRelease = Version.V21;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // If not set the config parameter, it can run without issues
    if (!uc.isReplayInConfigFile()) {
      return Action.newJavaResult("SUCCESS");
    }
    
    // In-place upgrades check only the source. Other upgrades check the source first, then the
    // target CDB root.
    if (uc.getWorkOption().isInPlaceUpgrade()) {
      return validateInplaceOperation(conName);
    } else {
      return validateForOnlyPDBScenarios(conName);
    }
  }

  /**
   * Validates an in-place upgrade; sources below 21 pass without a query.
   * 
   * @param conName PDB container
   * 
   * @return SUCCESS or the message for the case where replay is not allowed
   */
  private Action validateInplaceOperation(String conName) {
    if (UpgradeUtilities.cmpVersions(uc.getSourceVersion(), Version.V21) < 0) {
      return Action.newJavaResult("SUCCESS");
    } else {
      ExecuteSql executeSql = ExecuteSql.execFromSource(logger, uc);
      String result = executeSql.simpleQueryNoError(conName, sqlQueryReplay);
      String validatedResult = validateResult(result, conName);
      if (validatedResult != null) {
        return Action.newJavaResult(validatedResult);
      }
    }
    
    return Action.newJavaResult("SUCCESS");
  }

  /**
   * Validates the source (when 21 or later) and then the target CDB root,
   * if the target CDB is available.
   * 
   * @param conName PDB container
   * 
   * @return SUCCESS or the message for the case where replay is not allowed
   */
  private Action validateForOnlyPDBScenarios(String conName) {
    // The source is queried only at 21 or later. A failing source returns before the target CDB is
    // contacted.
    if (UpgradeUtilities.cmpVersions(uc.getSourceVersion(), Version.V21) >= 0) {
      ExecuteSql executeSql = ExecuteSql.execFromSource(logger, uc);
      String result = executeSql.simpleQueryNoError(conName, sqlQueryReplay);
      String validatedResult = validateResult(result, conName);
      if (validatedResult != null) {
        return Action.newJavaResult(validatedResult);
      }
    }

    // When the target CDB is unavailable, the root check is skipped and the result is SUCCESS.
    if (engine.targetCdbUnavailable()) {
      return Action.newJavaResult("SUCCESS");
    }

    ExecuteSql executeSql = ExecuteSql.execFromTargetCDB(logger, uc);
    // The target is always queried in CDB$ROOT, whatever PDB conName names.
    String result = executeSql.simpleQueryNoError("CDB$ROOT", sqlQueryReplay);
    String validatedResult = validateResult(result, "CDB$ROOT");
    if (validatedResult != null) {
      return Action.newJavaResult(validatedResult);
    }

    return Action.newJavaResult("SUCCESS");
  }

  /**
   * Function used to validate and safety parse the value from the Table
   * and then control the FAILURE and SUCCESS cases given the value
   * it is possible that it cannot be parse or an error was found
   * 
   * @param result String containing the value from the Table
   * @param conName Current PDB container
   * 
   * @return null if the value is greater than zero, otherwise the failure message
   */
  private String validateResult(String result, String conName) {
    if (result == null) {
      return lang.txt("REPLAY_VALIDATION_RESULT_NULL", conName);
    }

    if (result.isEmpty()) {
      return lang.txt("REPLAY_VALIDATION_EMPTY_RESULT", conName);
    }
    
    // parseInt does not trim, so " 1" or "1.0" gives the parsing-error message rather than a pass.
    // "0" or "-1" gives the not-passed message, which includes the value.
    try {
      boolean isEnabled = Integer.parseInt(result) > 0;
      if (isEnabled) {
        return null;
      } else {
        return lang.txt("REPLAY_VERIFICATION_NOT_PASSED", conName, result);
      }
    } catch (NumberFormatException e) {
      return lang.txt("REPLAY_PARSING_ERROR", conName, sqlQueryReplay, result);
    }
  }
}
