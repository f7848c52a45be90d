/*
 * Requires the during-upgrade pfile to set compatible, and can add the setting. checkCode passes
 * when getParamFromPFile returns any value for compatible in the DURING_UPGRADE scope. When run is
 * true, fixUpCode reads the live compatible value and updates or adds it in both the
 * during-upgrade and after-upgrade pfiles. When run is false, nothing is written, but a fix action
 * is still returned.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "CHECKOWNER5",
    fixable = true,
    lastModified = "05/13/17"
)
public class compatible_not_set extends UpgradeCheck{
  /**
   * Runs at the whole-database level for all versions, was introduced in release 18, is a blocking
   * error, and is fixable.
   */
  public compatible_not_set(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V18;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(final String oh, final String conName)
          throws Exception {

    String pFileParamValue = engine.getParamFromPFile("compatible", PFileScope.DURING_UPGRADE);
    if (pFileParamValue != null){
      return Action.newJavaResult("SUCCESS");
    }
    return Action.newJavaResult("FAILURE");
  }

  @Override
  public Action fixUpCode(final String oh, final String conName, final boolean run)
          throws Exception {

    // write the current compatible value into the during- and after-upgrade pfiles
    String parameter = "compatible";
    String value = null;
    if (run) {
      // The live value is wrapped in single quotes before it is written, so 19.0.0 is stored as
      // '19.0.0'. The same quoted value goes to both pfile scopes.
      value = "'" + engine.getParameterValue("compatible") + "'";
      engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
      engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
    }


    return Action.newJavaFix();
  }
}
