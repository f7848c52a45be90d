/*
 * Applies only when the upgrade target is remote. A non-in-place upgrade that cannot reach the
 * target CDB returns the target CDB name and its root database link joined by '#'. Every other
 * case returns SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
contact = "dbadev2",
fixable = false,
lastModified = "07/08/25")

public class remote_target_cdb_availability extends UpgradeCheck {
  public remote_target_cdb_availability(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.RECOMMEND;
    runScope = RunScope.AUTOPATCH;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    if (uc.isTargetRemote()) {
      // Availability is queried whenever the target is remote, even for an in-place upgrade, where
      // the result is then ignored.
      boolean isRemoteTargetAvailable = engine.isRemoteTargetCDBAvailable(conName);
      if (!uc.getWorkOption().isInPlaceUpgrade() &&
        !isRemoteTargetAvailable) {
        String targetCdb = uc.getTargetCdb();
        // Example: target CDB T reached through link L yields "T#L".
        return Action.newJavaResult(targetCdb + "#" + uc.getDBLink4TargetCDBROOT());
      }
    }
    return Action.newJavaResult("SUCCESS");
  }

}
