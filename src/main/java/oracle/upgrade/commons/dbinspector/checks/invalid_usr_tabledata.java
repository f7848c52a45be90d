/*
 * Detects tables outside the Oracle-maintained schemas that still have columns flagged as not
 * upgraded and that depend, directly or through chains of types, on types owned by
 * Oracle-maintained schemas. The fixup upgrades those tables with ALTER TABLE ... UPGRADE
 * INCLUDING DATA. The check and the fixup return PL/SQL blocks that share the same owner set and
 * the same dependency walk. The two queries must select the same tables for the fixup to clear
 * what the check reports.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks for user tables dependent on Oracle-maintained types whose data has
 * not been upgraded and upgrades them in the fixup.
 */
@CheckInfo(contact = "jdoe", fixable = true, lastModified = "02/20/19")
public class invalid_usr_tabledata extends UpgradeCheck {

    /**
     * Same settings as the Oracle-maintained table-data check: an error-severity validation
     * precheck with no version bounds, fixable and valid in PDBs.
     */
    public invalid_usr_tabledata(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
        this.isValidationCheck = true;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // DEPOBJ pairs each dependency$ row with its dependent, restricted to tables and types
        // (type# 2 and 13). The CONNECT BY walk starts at rows whose parent is a type owned by an
        // Oracle-maintained schema and follows dependents downward. So a user table reached
        // through a user type built on such a type is caught too, and NOCYCLE stops the walk on
        // circular dependencies. SELECT NULL INTO with ROWNUM <= 1 avoids TOO_MANY_ROWS: one row
        // prints DB_VERSION_4_DOTS, and no row raises NO_DATA_FOUND, which prints SUCCESS.
        String checkCode = engine.assemble(
                "DECLARE",
                "  t_null  NUMBER;",
                "BEGIN",
                "  --",
                "  -- Include only tables dependent on Oracle-Maintained types",
                "  -- by looking through dependency$ for types owned by schemas in",
                "  -- registry$ or user$ (12.1) Oracle-Maintained flag.",
                " BEGIN",
                "  WITH DEPOBJ AS",
                "        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO",
                "        WHERE DO.OBJ# = D.D_OBJ#",
                "        AND DO.TYPE# IN (2,13)",
                "        )",
                "  SELECT NULL into t_null",
                "  FROM SYS.OBJ$ o, SYS.COL$ c, SYS.COLTYPE$ t",
                "  WHERE BITAND(t.FLAGS, 256) = 256 -- DATA_UPGRADED = NO",
                "    AND o.OBJ# = t.OBJ# AND c.OBJ# = t.OBJ# ",
                "    AND c.COL# = t.COL# AND t.INTCOL# = c.INTCOL#",
                "    AND o.type# = 2 AND o.owner# NOT IN  -- Not an Oracle-Supplied user",
                "       (SELECT schema# FROM sys.registry$ WHERE namespace = 'SERVER'",
                "        UNION",
                "        SELECT schema# FROM sys.registry$schemas WHERE namespace = 'SERVER'",
                "        UNION",
                "        SELECT user# FROM sys.user$ WHERE type#=1 AND bitand(spare1,256)=256)",
                "    AND o.obj# IN  --A dependent of an Oracle-maintained type",
                "        (SELECT d.obj# from DEPOBJ d",
                "         START WITH d.p_obj# IN ",
                "          (SELECT obj# from sys.obj$",
                "           WHERE type#=13 AND owner# IN",
                "             (SELECT schema# FROM sys.registry$ WHERE namespace = 'SERVER'",
                "              UNION",
                "              SELECT schema# FROM sys.registry$schemas WHERE namespace = 'SERVER'",
                "              UNION",
                "              SELECT user# FROM sys.user$ WHERE type#=1 AND bitand(spare1,256)=256))",
                "        CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#)",
                "    AND ROWNUM <=1;",
                "    -- A row found, so the check fails",
                "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
                " EXCEPTION  -- No user tables dependent on Oracle-Maintained types need upgrading",
                "    WHEN NO_DATA_FOUND THEN ",
                "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                " END;",
                "END;", "/");
        // Returned unrun inside a PL/SQL action; the printed token is the verdict.
        return Action.newPlSqlAction(checkCode);

    }

    /**
     * The run flag is not read, so the same block comes back either way. The cursor repeats the
     * check's owner filter and dependency walk without ROWNUM. DISTINCT on owner and name means
     * each affected table is upgraded once, even when it has several flagged columns or several
     * dependency paths.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // Each ALTER TABLE runs in its own exception block, so a failure is recorded and the loop
        // continues, with errors collected in result_txt. The quoted name is built before that
        // inner block. On failure the block prints failure, then the collected text, then the last
        // SQLCODE; otherwise it prints success. Overflow is handled as in the Oracle-maintained
        // fixup, except that the cut keeps t_len - length(notice) characters. For example, with
        // t_len 3950 and an 80-character notice, 3870 characters are kept and the result is 3950
        // long.
        return Action.newPlSqlAction(engine.assemble(
                "DECLARE",
                "  t_full_name  VARCHAR2(256);",
                "  t_sqltxt     VARCHAR2(4000);",
                "  result_txt   VARCHAR2(4000);",
                "  t_new_err    VARCHAR2(500);",
                "  pSqlcode     NUMBER;",
                "  t_error      BOOLEAN := FALSE;",
                "  t_took_error BOOLEAN := FALSE;",
                "  t_sqlcode    NUMBER;  -- The last sql error we took",
                "  t_len        NUMBER;",
                "  CURSOR t_tabs IS",
                "     WITH DEPOBJ AS",
                "        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO",
                "        WHERE DO.OBJ# = D.D_OBJ#",
                "        AND DO.TYPE# IN (2,13)",
                "        )",
                "     SELECT DISTINCT u.name owner, o.name name",
                "     FROM sys.obj$ o, sys.user$ u, sys.col$ c, sys.coltype$ t",
                "     WHERE bitand(t.flags,256) = 256 -- DATA_UPGRADED = 'NO'",
                "       AND t.intcol# = c.intcol# AND t.col# = c.col#",
                "       AND t.obj# = c.obj# AND  c.obj# = o.obj#",
                "       AND o.owner# = u.user# AND o.type# = 2",
                "       AND o.owner# NOT IN  -- Not an Oracle-Supplied user",
                "             (SELECT schema# FROM sys.registry$ WHERE namespace = 'SERVER'",
                "              UNION",
                "              SELECT schema# FROM sys.registry$schemas WHERE namespace = 'SERVER'",
                "              UNION",
                "              SELECT user# FROM sys.user$ WHERE type#=1 AND bitand(spare1,256)=256)",
                "       AND  o.obj# IN  -- A dependent of an Oracle-mainted type",
                "           (SELECT d.obj#",
                "            FROM DEPOBJ d",
                "            START WITH d.p_obj# IN",
                "                (SELECT obj# from sys.obj$",
                "                 WHERE type#=13 AND owner# IN",
                "                   (SELECT schema# FROM sys.registry$",
                "                    WHERE namespace = 'SERVER'",
                "                    UNION",
                "                    SELECT schema# FROM sys.registry$schemas",
                "                    WHERE namespace = 'SERVER'",
                "                    UNION",
                "                    SELECT user# FROM sys.user$",
                "                    WHERE type#=1 AND bitand(spare1,256)=256))",
                "              CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#);",
                "BEGIN",
                "  result_txt := '';",
                " ", // Now, go through all the tables and try to upgrade them.
                "  FOR tab IN t_tabs LOOP",
                "    --",
                "    -- Put quotes around the schema and table name",
                "    --",
                "    t_full_name :=  dbms_assert.enquote_name(tab.owner, FALSE) || '.' ||",
                "                    dbms_assert.enquote_name(tab.name,FALSE);",
                "    BEGIN",
                "      EXECUTE IMMEDIATE 'ALTER TABLE ' || t_full_name",
                "                || ' UPGRADE INCLUDING DATA';",
                "      EXCEPTION WHEN OTHERS THEN",
                "        t_error  := TRUE;",
                "        t_sqltxt := SQLERRM;",
                "        t_sqlcode  := SQLCODE;",
                "        t_took_error := TRUE;",
                "    END;",
                " ",
                "    IF t_error THEN",
                "      IF result_txt IS NOT NULL THEN",
                "        -- If not the first, add a '\\n'",
                "        result_txt := result_txt || '\\n';",
                "      END IF;",
                " ",
                "      t_new_err :=",
                "            '  Error upgrading: ' || t_full_name || '\\n' ||",
                "            '  Error Text:      ' || t_sqltxt || '\\n';",
                " ",
                "      --",
                "      --  length returns NULL (and not zero) for null varchar2's",
                "      --",
                "      t_len := NVL(length(result_txt), 0);",
                " ",
                "      IF (t_len + length (t_new_err) <= C_STR_MAX) THEN",
                "        --",
                "        -- will fit into our buffer",
                "        --",
                "        result_txt := result_txt || t_new_err;",
                "      ELSE",
                "        t_new_err := '\\n' ||",
                "           '  *** Too Many Tables ***' || '\\n' ||",
                "           '  *** Cleanup and re-execute to see more tables *** ';",
                "        --",
                "        -- see if this will fit on the end (should be",
                "        -- shorter than the actual error)",
                "        --",
                "        IF (t_len + length (t_new_err) < C_STR_MAX) THEN",
                "          -- Fits",
                "          result_txt := result_txt || t_new_err;",
                "        ELSE",
                "          --",
                "          -- Won't fit, cut some off and add the above error",
                "          --",
                "          result_txt := substr (result_txt, 1, t_len - length(t_new_err));",
                "          result_txt := result_txt || t_new_err;",
                "        END IF;",
                "        -- We are done.",
                "        EXIT;   -- Out of the loop",
                "      END IF;",
                "      t_error := FALSE;  -- Reset error",
                "    END IF;",
                "  END LOOP;",
                " ",
                "  IF t_took_error THEN",
                "    pSqlcode := t_sqlcode;  -- Return the last failure code",
                "    DBMS_OUTPUT.PUT_LINE('failure');",
                "    DBMS_OUTPUT.PUT_LINE(result_txt);",
                "    DBMS_OUTPUT.PUT_LINE(pSqlcode);",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('success');", "  END IF;",
                "END;", "/"));
    }
}
