/*
 * Post-upgrade warning check that block change tracking is off. checkCode returns a PL/SQL block
 * that runs the status query from sys.v$block_change_tracking for a non-CDB or the root container.
 * There it prints SUCCESS only when the status is DISABLED. Any other container prints SUCCESS
 * without querying.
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

@CheckInfo( contact = "ckumar", fixable = false, lastModified = "02/24/22" )
public class post_disable_bct_upg  extends UpgradeCheck
{
  public post_disable_bct_upg( ChecksEngine engine )
  {
    super( engine );
    this.PDBCompatible = false;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.introducedInRelease = Version.V122;
    this.stage = Stage.POSTCHECKS;
    this.severity = Severity.WARNING;
  }
  

  @Override
  public Action checkCode(String oh, String conName) {
    // The Java values of uc.isCdb() and engine.dbIsRoot(conName) are joined into the IF as text,
    // so the branch follows their string forms. For example, a non-CDB whose isCdb() reads false
    // yields 'IF false = FALSE OR ...', which takes the status query. Any status but DISABLED,
    // such as ENABLED, prints FAILURE.
    String checkCode =
      engine.assemble(
        "DECLARE",
        "post_ctwr_status VARCHAR2(10) := 'UNKNOWN';",
        "BEGIN",
        "  IF " + uc.isCdb() + " = FALSE OR " + engine.dbIsRoot(conName) + " THEN",
        "    EXECUTE IMMEDIATE",
        "    'SELECT status FROM sys.v$block_change_tracking' INTO post_ctwr_status;",
        "    IF post_ctwr_status = 'DISABLED' THEN",
        "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "      return;",
        "    ELSE",
        "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "      return;",
        "    END IF;",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "    return;",
        "  END IF;",
        "",
        "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "END post_disable_bct_upg_check;",
        "/");
    return Action.newPlSqlAction(checkCode);
  }

}
