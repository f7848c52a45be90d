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
 * Inspection check that target plugdb space is enough for recovery area size
 *
 *
 */

@CheckInfo(contact = "asmith", fixable = false, lastModified = "08/19/24")
public class plugin_disk_space_for_recovery_area extends UpgradeCheck {
  /**
   * Constructor
   * 
   * @param engine ChecksEngine instance
   */
  public plugin_disk_space_for_recovery_area(ChecksEngine engine) {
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
   * Checks, using java code, whether the target CDB has enough disk space for
   * the recovery area when plugging in before upgrade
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
      // true selects the disk-space test; the sibling check passes false for the size test.
      String result = engine.checkTargetMinRecoveryAreaSize(true);
      return Action.newJavaResult(result);
    } else {
      return Action.newJavaResult("SUCCESS");
    }
  }
}
