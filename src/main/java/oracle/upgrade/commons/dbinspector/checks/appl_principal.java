/*
 * Warning precheck, for sources below Version.V19, that looks for rows added to
 * XDB.APP_USERS_AND_ROLES and XDB.APP_ROLE_MEMBERSHIP beyond the entry created with the tables.
 * Both counts are taken in a generated PL/SQL block, which prints either SUCCESS or the report
 * token.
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
 * This is a check for Upgrade definition.
 */
@CheckInfo(contact = "user_e", fixable = false, lastModified = "07/24/18")
public class appl_principal extends UpgradeCheck
{
  public appl_principal(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V19;
    introducedInRelease = Version.V19;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  /**
   * Both counts start at 0 and share one handler that swallows any error. If the first query
   * fails, the second is skipped and both stay 0, so SUCCESS is printed. For example, one
   * users-and-roles row with no memberships passes, while two such rows or any membership row
   * gives the report token.
   */
  @Override
  public Action checkCode(String oh, String conName)
  {
    /*
     * Check APP_USERS_AND_ROLES and APP_ROLE_MEMBERSHIP tables for rows that
     * were added besides the initial row: AUTHENTICATED.
     *
     * If rows have been added to the above tables, present warning message
     */
    String checkCode = engine.assemble(
        "DECLARE",
        "  t_count_ur NUMBER := 0;",
        "  t_count_rm NUMBER := 0;",
        "  status  NUMBER;",
        "BEGIN",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "     'SELECT COUNT(*) FROM XDB.APP_USERS_AND_ROLES' INTO t_count_ur;",
        "    EXECUTE IMMEDIATE",
        "     'SELECT COUNT(*) FROM XDB.APP_ROLE_MEMBERSHIP' INTO t_count_rm;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "",
        "  -- Ignore the AUTHENTICATED record inserted at table creation.",
        "  -- Check for records the user may have added.",
        "  IF ((t_count_ur < 2) and (t_count_rm = 0)) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
        "  END IF;",
        "END;",
        "/"
    );
    return Action.newPlSqlAction(checkCode);
  }
}
