/*
 * Builds an anonymous PL/SQL block that flags a database where the DVSYS account exists but the
 * LBACSYS account does not. When that holds, the block prints a reference to the Oracle Label
 * Security Administrator Guide section on performing DBA functions under Label Security, choosing
 * section 15 or section 12 by a string comparison against '18.0'. Otherwise it prints SUCCESS.
 * checkCode only assembles the text and wraps it in a PL/SQL action, so the query runs wherever
 * that action is later executed, as an ERROR-severity precheck.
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
        contact      = "devcontact_a",
        fixable      = false,
        lastModified = "09/12/2019")
public class dv_no_ols extends UpgradeCheck {

    public dv_no_ols(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible        = true;
        this.fixable              = false;
        this.minIncVersion        = Constants.NONE;
        this.maxExcVersion        = Constants.NONE;
        this.introducedInRelease  = Version.V21;
        this.stage                = Stage.PRECHECKS;
        this.severity             = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) { 
        // The dynamic SELECT returns a row only when no LBACSYS user row exists and exactly one
        // DVSYS user row exists. When nothing is returned, the NO_DATA_FOUND error raised by INTO
        // is swallowed by WHEN OTHERS. That leaves is_lbacsys_missing at 0, so the block falls
        // through to SUCCESS, and the same happens on any other query error.
        String checkCode = engine.assemble(
        "DECLARE",
        "  is_lbacsys_missing NUMBER := 0;",
        "  doc_name           VARCHAR2(140) := ''; -- holds the name of the doc that",
        "                                          -- points to the section on",
        "                                          -- installing Oracle Label Security",
        "",
        "BEGIN",
        "  BEGIN",
        "      EXECUTE IMMEDIATE",
        "      'SELECT 1 FROM sys.dual WHERE",
        "         (SELECT COUNT(*) FROM sys.user$ where name = ''LBACSYS'') = 0 and",
        "         (SELECT COUNT(*) FROM sys.user$ where name = ''DVSYS'') = 1'",
        "       INTO is_lbacsys_missing;",
        "  EXCEPTION",
        "  WHEN OTHERS THEN NULL;",
        "  END;",
        "",
        "  IF (is_lbacsys_missing = 1) THEN",
        "    IF ('DB_VERSION_1_DOT'>='18.0') THEN",
        "      doc_name := 'DB_VERSION_1_DOT' ||",
        "            ' Oracle Label Security Administrator Guide,' ||",
        "            ' Section 15: Performing DBA Functions Under Oracle Label Security';",
        "    ELSE",
        "      doc_name := 'DB_VERSION_3_DOTS' ||",
        "            ' Oracle Label Security Administrator Guide,' ||",
        "            ' Section 12: Performing DBA Functions Under Oracle Label Security';",
        "    END IF;",
        "",
        "    DBMS_OUTPUT.PUT_LINE(doc_name);",
        "    return;",
        "  END IF;",
        "",
        "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "END dv_no_ols_check;",
        "/"
        );
        return Action.newPlSqlAction(checkCode);
    }
}
