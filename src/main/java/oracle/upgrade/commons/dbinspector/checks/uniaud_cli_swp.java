/*
 * Warning-level precheck, starting from source version V121, that builds a PL/SQL block. The block
 * walks AUDSYS tables whose names match '%CLI_SWP$%', counts each table's rows with dynamic SQL,
 * and prints FAILURE as soon as one table has rows, otherwise SUCCESS. The block is returned as a
 * PL/SQL action rather than run here.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "contact03",
    fixable = false,
    lastModified = "10/08/23"
)
public class uniaud_cli_swp extends UpgradeCheck {
 public uniaud_cli_swp(
        final ChecksEngine engine
    ) {
        super(engine);
        PDBCompatible = true;
        fixable              = false;
        // Only the lower version bound is set here; maxExcVersion and introducedInRelease keep the
        // values inherited from UpgradeCheck.
        minIncVersion        = Version.V121;
        stage                = Stage.PRECHECKS;
        severity             = Severity.WARNING;
    }

    @Override
    public Action checkCode(
        String oh,
        String conName
    ) {
        // In LIKE the underscore matches any one character, so the pattern matches a little more
        // than the literal text. enquote_name with FALSE quotes the fetched name without changing
        // its case, so dynamic SQL works for mixed-case names. The loop EXITs on the first table
        // that has rows, and if no tables match it ends at once and prints SUCCESS.
        String checkCode = engine.assemble(
          "DECLARE",
          "  CLI_SWP_TableName VARCHAR2(250);",
          "  query_str VARCHAR2(200);",
          "  CLI_SWP_RowCount NUMBER;",
          "  FLAG NUMBER:= 0;",
          "  -- Declare a cursor for the SQL query",
          "  -- SQL query to get the list of CLI_SWP tables present.",
          "  CURSOR cli_swp_cursor IS",
          "  SELECT TABLE_NAME FROM SYS.DBA_TABLES WHERE OWNER='AUDSYS' AND TABLE_NAME LIKE '%CLI_SWP$%';",
          "",
          "BEGIN",
          "  -- Open the cursor",
          "  OPEN cli_swp_cursor;",
          "  -- Fetch and process each row.",
          "  -- each row contains name of CLI_SWP table.",
          "  LOOP",
          "   FETCH cli_swp_cursor INTO CLI_SWP_TableName;",
          "   EXIT WHEN cli_swp_cursor%NOTFOUND; -- Exit the loop when no more rows",
          " ",
          "   -- Query string( get number of rows in this CLI_SWP table )",
          "   query_str := 'SELECT COUNT(*) FROM AUDSYS.' || DBMS_ASSERT.enquote_name(CLI_SWP_TableName, FALSE);",
          "",
          "   EXECUTE IMMEDIATE query_str INTO CLI_SWP_RowCount;",
          "   -- IF there are rows present, it means audit records are present in old CLI format.",
          "   IF CLI_SWP_RowCount > 0 THEN",
          "       FLAG:= 1;",
          "       EXIT;",
          "   END IF;",
          "  END LOOP;",
          "  IF FLAG = 1 THEN",
          "   DBMS_OUTPUT.PUT_LINE('FAILURE');",
          "  ELSE",
          "   DBMS_OUTPUT.PUT_LINE('SUCCESS');",
          "  END IF;",
          "  -- Close the cursor",
          "  CLOSE cli_swp_cursor;",
          "END;",
          "/");
        return Action.newPlSqlAction(checkCode);
    }
}
