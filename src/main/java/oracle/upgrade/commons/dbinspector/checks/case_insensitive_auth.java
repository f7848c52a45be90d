/*
 * Warns when the sec_case_sensitive_logon parameter is set to FALSE. checkCode builds a PL/SQL
 * block that reads the parameter from V$SYSTEM_PARAMETER, prints SUCCESS or FAILURE, and is
 * returned as a PL/SQL action.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Warns when case-sensitive logon is disabled
 */
@CheckInfo(
    contact = "CHECKOWNER3",
    fixable = false,
    lastModified = "05/13/17"
)
public class case_insensitive_auth extends UpgradeCheck {
  /**
   * Applies to sources below release 21, can run in PDBs, and is a warning only.
   */
  public case_insensitive_auth(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V21;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(final String oh,
                          final String conName) throws SQLException {

    // DECODE maps only the exact string FALSE to 0, so any other value passes. If no parameter row
    // is found, the SELECT INTO raises an error instead of printing a result.
    String checkCode = engine.assemble("DECLARE",
        "  sec_case_sensitive_logon           number;",
        "BEGIN",
        "  --",
        "  -- Get the value of the SEC_CASE_SENSITIVE_LOGON initialization parameter.",
        "  --",
        "  select decode (VALUE, 'FALSE', 0, 1) into sec_case_sensitive_logon",
        "    from SYS.V$SYSTEM_PARAMETER",
        "   where NAME='sec_case_sensitive_logon';",
        "",
        "  if (sec_case_sensitive_logon = 1) then",
        "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  else",
        "     DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "  end if;",
        "END;",
        "/"
        );
    return Action.newPlSqlAction(checkCode);
  }
}
