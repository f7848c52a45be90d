/*
 * Error-level precheck that fails when sys.dba_2pc_pending lists any pending two-phase commit
 * transaction. It is not fixable, and it returns a PL/SQL block instead of querying from Java.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "contact02",
    fixable = false,
    lastModified = "12/07/18"
)
public class two_pc_txn_exist extends UpgradeCheck {
    /**
     * Class to check if two phase commit txn exists
     */
    public two_pc_txn_exist(
        final ChecksEngine engine
    ) {
        super(engine);
        PDBCompatible = true;
        fixable              = false;
        minIncVersion        = Constants.NONE;
        maxExcVersion        = Constants.NONE;
        stage                = Stage.PRECHECKS;
        severity             = Severity.ERROR;
    }

    @Override
    public Action checkCode(
        String oh,
        String conName
    ) {
        // The rownum <= 1 predicate stops the count at the first row, so rows is only 0 or 1. The
        // single SUCCESS or FAILURE line printed through DBMS_OUTPUT is the check's result.
        String checkCode = engine.assemble(
            "DECLARE",
            "rows   NUMBER;",
            "BEGIN",
            "  SELECT count(1) into rows FROM sys.dba_2pc_pending",
            "  WHERE rownum <=1;",
            "  IF rows = 0 THEN",
            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  ELSE",
            "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
            "  END IF;",
            "END;",
            "/"
        );
        return Action.newPlSqlAction(checkCode);
    }
}
