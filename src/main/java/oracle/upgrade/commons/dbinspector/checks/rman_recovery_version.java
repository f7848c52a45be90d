/*
 * Returns a fixed result without querying the database: SUCCESS for any CDB container other than
 * CDB$ROOT, and FAILURE for the root or a non-CDB.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dbadev6", fixable = false, lastModified = "02/20/19")
public class rman_recovery_version extends UpgradeCheck {
  /**
   * Severity is INFO, so FAILURE here is reported at informational level. PDBCompatible is false,
   * and the only version setting is introducedInRelease V122.
   */
  public rman_recovery_version(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V122;
    stage = Stage.PRECHECKS;
    severity = Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // PDBs of a CDB pass; the root or a non-CDB gets the informational message
    if (engine.getConfig().isCdb() && !conName.equals("CDB$ROOT")) {
      return Action.newJavaResult("SUCCESS");
    } else {
      return Action.newJavaResult("FAILURE");
    }
  }
}
