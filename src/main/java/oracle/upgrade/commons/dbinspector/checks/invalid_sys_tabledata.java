/*
 * Detects tables owned by Oracle-maintained schemas that still have columns whose type data is
 * flagged as not upgraded (bit 256 of sys.coltype$.flags). The fixup runs ALTER TABLE ... UPGRADE
 * INCLUDING DATA on each such table. Neither method runs SQL itself: each returns a PL/SQL block
 * assembled by the engine, and the block reports back through DBMS_OUTPUT lines. The owner set is
 * the SERVER-namespace schemas of sys.registry$ and sys.registry$schemas, plus sys.user$ users
 * with type# 1 and bit 256 of spare1 set.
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
 * Checks for Oracle-maintained tables whose data has not been upgraded and
 * upgrades them in the fixup.
 */
@CheckInfo(contact = "jdoe", fixable = true, lastModified = "02/12/19")
public class invalid_sys_tabledata extends UpgradeCheck {

    /**
     * Configures an error-severity validation precheck with no version bounds, fixable and valid
     * in PDBs.
     */
    public invalid_sys_tabledata(ChecksEngine engine) {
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
        // The count query is built as a string and run with EXECUTE IMMEDIATE, which is why the
        // quotes inside it are doubled (''SERVER''). ROWNUM <= 1 stops at the first matching
        // column, so rows is only ever 0 or 1. A value of 0 prints SUCCESS and 1 prints the
        // DB_VERSION_4_DOTS token. Only tables (o.type# = 2) are counted, and coltype$ is matched
        // to col$ on obj#, col# and intcol#.
        String checkCode = engine.assemble(
                "DECLARE",
                "  query  VARCHAR2(4000);",
                "  rows   NUMBER;",
                "BEGIN",
                "  -- Use schemas from sys.registry$ tables and from sys.user$ (12.1)",
                "  query := 'SELECT count(1) ",
                "  FROM sys.obj$ o, sys.col$ c, sys.coltype$ t       ",
                "  WHERE BITAND(t.flags, 256) = 256 -- DATA_UPGRADED = NO  ",
                "    AND o.obj# = t.obj# AND c.OBJ# = t.obj#         ",
                "    AND c.COL# = t.col# AND t.intcol# = c.intcol#   ",
                "    AND o.type# = 2 AND o.owner# IN                 ",
                "       (SELECT schema# FROM sys.registry$ WHERE namespace = ''SERVER'' ",
                "        UNION                                         ",
                "        SELECT schema# FROM sys.registry$schemas WHERE namespace = ''SERVER''",
                "        UNION",
                "        SELECT user# FROM sys.user$ WHERE type#=1 AND bitand(spare1,256)=256)",
                "    AND ROWNUM <=1';",
                "  execute immediate query into rows;",
                "  IF rows = 0 THEN",
                "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    -- An Oracle-Supplied table needing to be upgraded has been found",
                "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
                "  END IF;",
                "END;", "/");
        // Returned unrun inside a PL/SQL action; the line the block prints carries the verdict.
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * The run flag is not read, so the same block comes back either way. When the next error would
     * push result_txt past C_STR_MAX, a Too Many Tables notice is appended instead. If even the
     * notice does not fit, result_txt is first cut to t_len - length(notice) - 1 characters, and
     * then the loop exits. For example, with t_len 3950 and an 80-character notice, 3869
     * characters are kept and the result is 3949 long.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // Each distinct owner and table from the cursor is quoted with dbms_assert.enquote_name
        // and upgraded in its own inner block. That way a failing ALTER TABLE only records SQLERRM
        // and SQLCODE, and the loop goes on to the next table. Each failure adds an Error
        // upgrading and Error Text pair to result_txt, with a newline marker between entries, and
        // t_error is reset for the next table. The block prints c_failure followed by the
        // collected text if any table failed, and c_success otherwise.
        return Action.newPlSqlAction(engine.assemble(
                "DECLARE",
                "  t_full_name  VARCHAR2(261); -- extra for quotes and .",
                "  t_sqltxt     VARCHAR2(4000);",
                "  t_new_err    VARCHAR2(500);",
                "  t_error      BOOLEAN := FALSE;",
                "  t_took_error BOOLEAN := FALSE;",
                "  t_sqlcode    NUMBER;  -- The last sql error we took",
                "  t_len        NUMBER;",
                "  result_txt   VARCHAR2(4000);",
                "  CURSOR t_tabs IS",
                "     SELECT DISTINCT u.name owner, o.name name",
                "     FROM sys.obj$ o, sys.user$ u, sys.col$ c, sys.coltype$ t",
                "     WHERE bitand(t.flags,256) = 256  -- NOT upgraded",
                "       AND t.intcol# = c.intcol# AND t.col# = c.col#",
                "       AND t.obj# = c.obj# AND c.obj# = o.obj#",
                "       AND o.type# = 2 AND o.owner# = u.user#",
                "       AND o.owner# IN",
                "          (SELECT distinct schema# FROM sys.registry$ WHERE NAMESPACE = 'SERVER'",
                "           UNION",
                "           SELECT DISTINCT schema# FROM sys.registry$schemas WHERE NAMESPACE = 'SERVER'",
                "           UNION",
                "           SELECT user# FROM sys.user$ WHERE type#=1 AND bitand(spare1,256)=256);",
                "BEGIN",
                "  result_txt := '';",
                "  ", // Now, go through all the tables and try to upgrade them.
                "  FOR tab IN t_tabs LOOP",
                "    BEGIN",
                "      t_full_name :=  dbms_assert.enquote_name(tab.owner, FALSE) || '.' ||",
                "                      dbms_assert.enquote_name(tab.name, FALSE);",
                "      EXECUTE IMMEDIATE 'ALTER TABLE ' || t_full_name || ' UPGRADE INCLUDING DATA';",
                "      EXCEPTION WHEN OTHERS THEN",
                "        t_error  := TRUE;",
                "        t_sqltxt := SQLERRM;",
                "        t_sqlcode  := SQLCODE;",
                "        t_took_error := TRUE;",
                "    END;",
                "   ",
                "    IF t_error THEN",
                "      IF result_txt IS NOT NULL THEN",
                "        -- If not the first, add a crlf",
                "        result_txt := result_txt || '\\n';",
                "      END IF;",
                "   ",
                "      t_new_err :=",
                "            '  Error upgrading: ' || t_full_name || '\\n' ||",
                "            '  Error Text:      ' || t_sqltxt || '\\n';",
                "   ",
                "      --",
                "      --  length returns NULL (and not zero) for null varchar2's",
                "      --",
                "      t_len := NVL(length(result_txt), 0);",
                "  ",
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
                "          result_txt := substr (result_txt, 1, t_len - length(t_new_err) - 1);",
                "          result_txt := result_txt || t_new_err;",
                "        END IF;",
                "        -- We are done.",
                "        EXIT;   -- Out of the loop",
                "      END IF;",
                "      t_error := FALSE;  -- Reset error",
                "    END IF;",
                "  END LOOP;", "    ",
                "  IF t_took_error THEN",
                "    DBMS_OUTPUT.PUT_LINE('c_failure');",
                "    DBMS_OUTPUT.PUT_LINE(result_txt);", "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('c_success');",
                "  END IF;",
                "END;", "/"));
    }
}
