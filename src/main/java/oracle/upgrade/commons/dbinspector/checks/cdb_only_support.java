/*
 * Fails a non-CDB source unless the run has a target CDB and uses one of two work options.
 * checkCode tests the cases in a fixed order. A CDB source passes. A target CDB of "N/A" fails.
 * The work options noncdb20 and unplugRelocate pass. Every other case fails. Because of this
 * order, an "N/A" target fails even under those two work options.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "checkowner4", fixable = false, lastModified = "08/18/20")
public class cdb_only_support extends UpgradeCheck {

  /**
   * Runs against the whole database, not inside a PDB. It applies to sources below release 21 and
   * is a blocking error.
   */
  public cdb_only_support(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V21;
    introducedInRelease = Version.V21;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(final String oh, final String conName) {

    if (uc.isCdb()) {
      return Action.newJavaResult("SUCCESS");
    }

    if (uc.getTargetCdb().equals("N/A")) {
      return Action.newJavaResult("FAILURE");
    }

    if (uc.getWorkOption() == WorkOption.noncdb20) {
      return Action.newJavaResult("SUCCESS");
    }

    if (uc.getWorkOption() == WorkOption.unplugRelocate) {
      return Action.newJavaResult("SUCCESS");
    }

    return Action.newJavaResult("FAILURE");
  }
}
