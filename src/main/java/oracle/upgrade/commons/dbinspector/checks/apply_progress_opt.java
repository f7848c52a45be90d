/*
 * Warning precheck, for sources from Version.V12101 up to but excluding Version.V211, that flags
 * apply milestones whose flags have bit 1 set and bit 2 clear. It counts
 * sys.streams$_apply_milestone first and reads system.logstdby$apply_milestone only when that
 * count is zero.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks for Upgrade for configured apply processes which are running without
 * progress tracking.
 */
@CheckInfo(contact = "user_f", fixable = false, lastModified = "12/09/20")
public class apply_progress_opt extends UpgradeCheck
{
  public apply_progress_opt(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Version.V12101;
    maxExcVersion = Version.V211;
    introducedInRelease = Version.V21;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  /**
   * For example, flags 1 and 5 are counted, while flags 2 and 3 are not. Any non-zero total prints
   * FAILURE. Errors from either SELECT are not caught inside the block.
   */
  @Override
  public Action checkCode(String oh, String conName)
  {
    // Counts apply milestones with flag bit 1 set and flag bit 2 clear.
    String checkCode = engine.assemble(
        "DECLARE",
        "  cnt     NUMBER := 0;",
        "  status  NUMBER;",
        "BEGIN",
        "  SELECT COUNT(*) INTO cnt FROM sys.streams$_apply_milestone",
        "    WHERE (bitand(flags, 1) = 1) AND (bitand(flags, 2) != 2);",
        "",
        "  IF (cnt = 0) THEN",
        "    SELECT COUNT(*) INTO cnt FROM system.logstdby$apply_milestone",
        "      WHERE (bitand(flags, 1) = 1) AND (bitand(flags, 2) != 2);",
        "  END IF;",
        "",
        "  IF (cnt = 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "   END IF;",
        "END;",
        "/");
    return Action.newPlSqlAction(checkCode);
  }
}
