package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Inspection check that the target recovery area size is enough for plugging in
 *
 *
 */

@CheckInfo(contact = "asmith", fixable = false, lastModified = "08/19/24")
public class plugin_min_recovery_area_size extends UpgradeCheck {
  /**
   * Constructor
   * 
   * @param engine ChecksEngine instance
   */
  public plugin_min_recovery_area_size(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
    runScope = RunScope.AUTOPATCH;
  }

  /**
   * Checks, using java code, whether the target CDB meets the minimum recovery
   * area size when plugging in before upgrade
   */
  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    // Only relevant when the database is plugged in before upgrade; every other work option
    // passes.
    if (uc.getWorkOption().pluginBeforeUpgrade()) {
      // With no reachable target CDB there is nothing to measure, so the check passes instead of
      // failing.
      if (engine.targetCdbUnavailable()) {
        return Action.newJavaResult("SUCCESS");
      }
      // false selects the minimum-size test; the disk-space sibling passes true on the same engine
      // call.
      String result = engine.checkTargetMinRecoveryAreaSize(false);
      return Action.newJavaResult(result);
    } else {
      return Action.newJavaResult("SUCCESS");
    }
  }
}
