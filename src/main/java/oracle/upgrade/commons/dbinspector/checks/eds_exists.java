/*
 * Postcheck with WARNING severity that counts rows in sys.dba_logstdby_eds_tables. It prints
 * SUCCESS when the count is zero, and prints the C_ORACLE_HIGH_VERSION_0_DOTS token when any rows
 * exist. It is introduced in V19, with V19 also as its exclusive upper version.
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
        contact      = "devcontact_d",
        fixable      = false,
        lastModified = "07/24/18")
public class eds_exists extends UpgradeCheck {

    public eds_exists(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible        = true;
        this.fixable              = false;
        this.minIncVersion        = Constants.NONE;
        this.maxExcVersion        = Version.V19;
        this.introducedInRelease  = Version.V19;
        this.stage                = Stage.POSTCHECKS;
        this.severity             = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) { 
        // The count is run through EXECUTE IMMEDIATE inside a block whose WHEN OTHERS handler does
        // nothing. If the view is missing or unreadable, t_count keeps its initial 0 and the block
        // prints SUCCESS rather than raising an error.
        String checkCode = engine.assemble(
        "DECLARE",
        "  t_count NUMBER := 0;",
        "  status  NUMBER;",
        "BEGIN",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "     'SELECT COUNT(*) FROM sys.dba_logstdby_eds_tables'",
        "   INTO t_count;",
        "  EXCEPTION",
        "     WHEN OTHERS THEN NULL;",
        "  END;",
        "",
        "  IF (t_count = 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_HIGH_VERSION_0_DOTS');",
        "  END IF;",
        "END;",
        "/"
        );
        return Action.newPlSqlAction(checkCode);
    }
}
