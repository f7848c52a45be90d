/*
 * An info-level check, introduced in V19, that also reports ORDIM when the type count alone
 * doesn't show it. The PL/SQL block reports when ORDIM_TYPE_COUNT is -1. It also reports when the
 * count is 0 but sys.registry$ still has an ORDIM row. Every other count, including a positive
 * one, ends in SUCCESS, while ordim_desupport reports any nonzero count.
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
    contact = "checkowner_e",
    lastModified = "09/12/2019",
    fixable = false
)
public class ordim_info_desupport extends UpgradeCheck
{
  public ordim_info_desupport(ChecksEngine engine)
  {
    super(engine);

    PDBCompatible	= true;
    fixable			= false;
    minIncVersion	= Constants.NONE;
    maxExcVersion	= Constants.NONE;
    introducedInRelease = Version.V19;
    stage			= Stage.PRECHECKS;

    severity		= Severity.INFO;
  }


  @Override
  public Action checkCode(String oh, String conName) 
  {
    // The early return after the registry report keeps the trailing SUCCESS line from also being
    // printed.
    String checkCode;

    // reports the target version when ORDIM types are unknown or ORDIM is still registered
    checkCode = engine.assemble(
        "DECLARE",
        "  ordim_install  NUMBER := 0;",
        "BEGIN",
        "",
        "  IF (ORDIM_TYPE_COUNT = -1)",
        "  THEN",
        "      DBMS_OUTPUT.PUT_LINE('C_ORACLE_HIGH_VERSION_0_DOTS');",
        "  ELSE",
        "    IF (ORDIM_TYPE_COUNT = 0)",
        "    THEN",
        "      EXECUTE IMMEDIATE 'select count(*) from sys.registry$ where CID=''ORDIM'' '",
        "      into ordim_install;",
        "      IF (ordim_install != 0)",
        "      THEN",
        "        DBMS_OUTPUT.PUT_LINE('C_ORACLE_HIGH_VERSION_0_DOTS');",
        "        return;",
        "      END IF;",
        "    END if;",
        "  END IF;",
        "",
        "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "",
        "END ordim_info_desupport_check;",
        "/"
        );

    // The engine runs the block, and its single output line is the result.
    return Action.newPlSqlAction( checkCode );
  }
}
