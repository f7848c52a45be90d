/*
 * Counts the rows in sys.recyclebin$ and prints SUCCESS when there are none or the bare count
 * otherwise; the fixup empties the bin with PURGE DBA_RECYCLEBIN.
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

@CheckInfo(contact = { "DEV_CHARLIE" }, fixable = true, lastModified = "08/08/18")
public class purge_recyclebin extends UpgradeCheck {

  // Runs for every source version as an AutoUpgrade precheck with ERROR severity, marked as a
  // validation check with weight 127.
  public purge_recyclebin(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;

    this.stage = Stage.PRECHECKS;
    this.severity = Severity.ERROR;
    this.weight = 127;
    this.isValidationCheck = true;
    this.runScope = RunScope.AUTOUPGRADE;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // A non-empty bin prints just the number, e.g. 42, in place of SUCCESS.
    String checkCode = engine.assemble(
        "DECLARE",
        "  obj_count NUMBER;",
        "BEGIN",
        "   EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.recyclebin$'",
        "     INTO obj_count;",
        "  IF (obj_count = 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE(obj_count);",
        "  END IF;",
        "END;",
        "/");

    return Action.newPlSqlAction(checkCode);
  }

  // The purge statement is returned whether run is true or false, so the flag does not change the
  // action built here.
  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
    String fixUpCode = engine.assemble(
        "PURGE DBA_RECYCLEBIN",
        "/");

    return Action.newPlSqlAction(fixUpCode);
  }
}
