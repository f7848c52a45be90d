/*
 * Defines a post-upgrade recommendation check whose PL/SQL never queries the database and always
 * prints FAILURE, so whether it reports depends only on the version window letting the source in.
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

/**
 * Informational check: it always reports, so that the fixed objects recommendation is shown.
 *
 */
@CheckInfo(contact = "ownerb", fixable = false, lastModified = "08/08/18")
public class fixed_objects extends UpgradeCheck {

  public fixed_objects(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = false;

    // There is no lower bound; only sources below V12102 qualify, and the check is dropped from
    // release V18 on.
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V12102;
    removedInRelease = Version.V18;

    stage = Stage.POSTCHECKS;
    severity = Severity.RECOMMEND;

  }

  @Override
  public Action checkCode(String oh, String conName) {
    String checkCode = engine.assemble(
        "BEGIN",
        "  DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "END;",
        "/");
    return Action.newPlSqlAction(checkCode);
  }

}
