package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "contact05",
    fixable = true,
    lastModified = "08/08/18"
)
public class uniaud_tab extends UpgradeCheck {
    /**
     *<p><b>Check: </b>Check if there is a leftover AUDSYS.AUD$UNIFIED table during upgrade</p>
     *
     *<p><b>Fix: </b>If there is a AUDSYS.AUD$UNIFIED table left during upgrade,
     *then <code>drop AUDSYS.AUD$UNIFIED</code> gets run during upgrade to drop the leftover table</p>
     *
     *@see UpgradeCheck
     */
    public uniaud_tab(
        final ChecksEngine engine
    ) {
        super(engine);
        PDBCompatible = true;
        fixable              = true;
        minIncVersion        = Constants.NONE;
        maxExcVersion        = Constants.NONE;
        stage                = Stage.PRECHECKS;
        severity             = Severity.ERROR;
    }

    /**
     * This function returns checkCode to caller that needs to be run
     * to check if AUDSYS.AUD$UNIFIED table exists or not
     */
    @Override
    public Action checkCode(String oh, String conName) {
        // The query is wrapped in EXECUTE IMMEDIATE, so the names are resolved when the block
        // runs. Any matching AUDSYS object counts, and one is enough for FAILURE.
        String checkCode = engine.assemble(
                "DECLARE",
                "ROWS NUMBER;",
                "BEGIN",
                "  EXECUTE IMMEDIATE 'SELECT COUNT(1) FROM sys.obj$ o WHERE o.NAME = ''AUD$UNIFIED''",
                "    and ((o.namespace = 1 or o.type# = 2) and o.type# != 19) and o.owner# IN ",
                "    (select u.user# from sys.user$ u where u.name = ''AUDSYS'') ",
                "    and (bitand(o.flags, 4194304) != 4194304)' INTO ROWS;",
                "  IF ROWS = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  else",
                "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * This function returns fixUpcode to caller that needs to be run
     * to fix the issue
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // ORA-00942 (table or view does not exist) is swallowed, so the fix succeeds when the
        // table is already gone. Any other error is re-raised.
        String checkCode = engine.assemble(
                "DECLARE",
                "BEGIN",
                " EXECUTE IMMEDIATE 'DROP TABLE AUDSYS.AUD$UNIFIED';",
                " EXCEPTION WHEN OTHERS THEN IF SQLCODE = -00942 THEN NULL;",
                " ELSE RAISE; END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
