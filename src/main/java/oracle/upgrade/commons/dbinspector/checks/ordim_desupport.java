/*
 * A warning-level check for the release span set by introducedInRelease V19 and removedInRelease
 * V23. checkCode returns a PL/SQL block that prints either SUCCESS or a version token, depending
 * on whether ORDIM_TYPE_COUNT is nonzero. The engine runs the block. No fix-up is defined.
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

@CheckInfo(
    contact = "checkowner_d",
    lastModified = "08/29/2018",
    fixable = false
)
public class ordim_desupport extends UpgradeCheck
{
  public ordim_desupport(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible	= true;
    fixable			= false;
    minIncVersion	= Constants.NONE;
    maxExcVersion	= Constants.NONE;
    // introducedInRelease and removedInRelease bound the releases in which this check exists. They
    // are separate from the minIncVersion and maxExcVersion values, which are unset here.
    introducedInRelease = Version.V19;
    removedInRelease = Version.V23;
    stage			= Stage.PRECHECKS;
    severity		= Severity.WARNING;
  }
	


  @Override
  public Action checkCode(String oh, String conName) 
  {
    // Any nonzero ORDIM_TYPE_COUNT, including -1, takes the reporting branch.
    String checkCode;

    // reports the target version whenever ORDIM types are in use
    checkCode = engine.assemble(
        "BEGIN",
        "",
        "  IF (ORDIM_TYPE_COUNT != 0)",
        "  THEN",
        "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_HIGH_VERSION_0_DOTS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  END IF;",
        "END;",
        "/"
        );

    // The block's output line, SUCCESS or the version token, is the check result.
    return Action.newPlSqlAction( checkCode );
  }
}
