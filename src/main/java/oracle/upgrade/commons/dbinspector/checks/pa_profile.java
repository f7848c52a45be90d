/*
 * Detects Privilege Analysis captures that are enabled or have left rows in their log tables, and
 * can disable them. checkCode returns a PL/SQL block that the engine runs. When asked to run,
 * fixUpCode queries DBA_PRIV_CAPTURES through the shared sql helper and disables each enabled
 * capture other than ORA$DEPENDENCY. It then generates results only for captures whose disable
 * call succeeded. Failures other than error code 47944 are raised as UPG5002.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG5002;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check if any Privilege Analysis profiles are enabled
 */
@SuppressWarnings("DuplicatedCode")
@CheckInfo(
    contact      = "cwhite",
    fixable      = true,
    lastModified = "10/10/18"
)
public class pa_profile extends UpgradeCheck {
  
  public pa_profile(ChecksEngine engine) {
      super(engine);
      PDBCompatible    = true;
      fixable          = true;
      minIncVersion    = Version.V121;
      maxExcVersion    = Constants.NONE;
      stage            = Stage.PRECHECKS;
      // Applies from Version.V121 onward with no upper bound, at warning severity, and offers a
      // fix.
      severity         = Severity.WARNING;
  }
  
  @Override
  public Action checkCode(String oh, String conName) {
    // Missing views short-circuit to SUCCESS. DEFINE_ARRAY with a batch of 1 and lower bound 1
    // makes each FETCH_ROWS append one table name to v_tab, so after the loop v_tab(1..row_count)
    // holds every matching log table. The scan stops at the first non-empty table, and each name
    // is quoted with ENQUOTE_NAME before it is concatenated. Any unhandled error closes the cursor
    // if it is open and prints C_ORACLE_VERSION_REPORT, so failures report an issue rather than
    // pass.
    String pa_profs = engine.assemble(
      "DECLARE",
      "  c             NUMBER;",
      "  d             NUMBER;",
      "  v_tab         DBMS_SQL.VARCHAR2_TABLE;",
      "  enabled_count NUMBER := 0;",
      "  tab_name      VARCHAR2(130);",
      "  v_count       NUMBER := 0;",
      "  row_count     NUMBER := 0;",
      "  issue_found   BOOLEAN := FALSE;",
      "  pa_view       VARCHAR2(128) := 'SYS.DBA_PRIV_CAPTURES';",
      "BEGIN",
      "  -- return success if view SYS.DBA_PRIV_CAPTURES does not exist",
      "  SELECT COUNT(*) INTO v_count ",
      "    FROM SYS.DBA_OBJECTS ",
      "    WHERE OWNER = 'SYS' AND OBJECT_NAME = 'DBA_PRIV_CAPTURES' AND OBJECT_TYPE = 'VIEW';",
      "  IF v_count = 0 THEN",
      "    dbms_output.put_line('SUCCESS');",
      "    return;",
      "  END IF;",
      "  -- return success if view SYS.DBA_SECUREFILE_LOG_TABLES does not exist",
      "  SELECT COUNT(*) INTO v_count ",
      "    FROM SYS.DBA_OBJECTS ",
      "    WHERE OWNER = 'SYS' AND OBJECT_NAME = 'DBA_SECUREFILE_LOG_TABLES' AND OBJECT_TYPE = 'VIEW';",
      "  IF v_count = 0 THEN",
      "    dbms_output.put_line('SUCCESS');",
      "    return;",
      "  END IF;",
      "  BEGIN",
      "    EXECUTE IMMEDIATE 'SELECT COUNT(name) FROM ' || pa_view || ' WHERE enabled=''Y''' INTO enabled_count;",
      "  EXCEPTION",
      "      WHEN OTHERS THEN NULL;",
      "  END;",
      "  c := DBMS_SQL.OPEN_CURSOR;",
      "  DBMS_SQL.PARSE(c, 'SELECT table_name",
      "                     FROM sys.dba_securefile_log_tables",
      "                     WHERE log_name LIKE ''ORA$PA_%'' OR log_name LIKE ''ORA$PRIV_CAPTURE_%''', ",
      "                 DBMS_SQL.NATIVE);",
      "  DBMS_SQL.DEFINE_ARRAY(c, 1, v_tab, 1, 1);",
      "  /* execute SQL statement */",
      "  d := DBMS_SQL.EXECUTE(c);",
      "  /* retrieve column values to column table */",
      "  LOOP",
      "    EXIT WHEN DBMS_SQL.FETCH_ROWS(c) = 0;",
      "    row_count := row_count + 1;",
      "    DBMS_SQL.COLUMN_VALUE(c, 1, v_tab);",
      "  END LOOP;",
      "  DBMS_SQL.CLOSE_CURSOR(c);",
      "  FOR i IN 1..row_count LOOP",
      "    tab_name := DBMS_ASSERT.ENQUOTE_NAME(v_tab(i), FALSE);",
      "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM ' || tab_name INTO v_count;",
      "    IF v_count > 0 THEN",
      "      issue_found := TRUE;",
      "      EXIT;",
      "    END IF;",
      "  END LOOP;",
      "  IF (enabled_count > 0 OR issue_found) THEN",
      "    dbms_output.put_line('C_ORACLE_VERSION_REPORT');",
      "    return;",
      "  ELSE",
      "    dbms_output.put_line('SUCCESS');",
      "    return;",
      "  END IF;",
      "EXCEPTION",
      "  WHEN OTHERS THEN",
      "    IF DBMS_SQL.IS_OPEN(c) THEN",
      "      DBMS_SQL.CLOSE_CURSOR(c);",
      "    END IF;",
      "    dbms_output.put_line('C_ORACLE_VERSION_REPORT');",
      "    return;",
      "END;",
      "/");
    return Action.newPlSqlAction(pa_profs);
  }
  
  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws AutoUpgException {
    
    // With run false, nothing is queried or changed; a Java fix action is returned without
    // touching the database.
    if (!run) return Action.newJavaFix();
    
    List<String> names;
    try {
      // This list of enabled names feeds only the log message below; the disable loop reads its
      // own query.
      names = sql.quickSQL(conName, "SELECT NAME FROM SYS.DBA_PRIV_CAPTURES WHERE enabled='Y' ORDER BY NAME;");
    } catch(SQLException e) {
      throw new UPG5002(e);
    }
    
    logger.info(lang.entxt("PA_PROFILE_CHECK",names.toString()), lang.txt("PA_PROFILE_CHECK",names.toString()));

    List<String> deps;
    try {
      // Each row has the form NAME#ENABLED; for example, CAP1#Y splits into name CAP1 and flag Y.
      // ORA$DEPENDENCY is excluded, so it is never disabled.
      deps = sql.quickSQL(conName, "SELECT NAME||'#'||ENABLED FROM DBA_PRIV_CAPTURES WHERE NAME != 'ORA$DEPENDENCY';");
    } catch(SQLException e) {
      throw new UPG5002(e);
    }

    // disable each enabled capture and remember it
    List<String> enabledCaptures = new ArrayList<>();
    for (String row: deps) {
      String cols[] = row.split("#");
      String name = cols[0];
      String enabled = cols[1];
      if (enabled.equalsIgnoreCase("y")) {
        try {
          StringBuilder sb;
          sb = new StringBuilder();
          // Single quotes in the name are doubled so it stays a valid PL/SQL string literal. The
          // name is recorded only after the call returns, so a capture whose disable fails is
          // skipped in the result pass.
          List<String> output = sql.quickSQL(conName,"EXEC DBMS_PRIVILEGE_CAPTURE.DISABLE_CAPTURE('" + name.replace("'", "''") + "');");
          enabledCaptures.add(name);
          for (String line : output) {
             sb.append(line).append(System.lineSeparator());
          }
          logger.info(sb.toString());
        } catch (SQLException e) {
          // Error code 47944 is only logged and the loop moves on; any other SQL error aborts the
          // fix as UPG5002.
          if (e.getErrorCode() == 47944) logger.info(e.getMessage()); else throw new UPG5002(e);
        }
      }
    }
    // for each capture which was enabled, generate results
    for (String xName: enabledCaptures) {
      try {
        StringBuilder sb;
        sb = new StringBuilder();
        // Results are generated only after every disable has run, and only for the names recorded
        // above; the error handling matches the disable loop.
        List<String> output = sql.quickSQL(conName,"EXEC DBMS_PRIVILEGE_CAPTURE.GENERATE_RESULT('" + xName.replace("'", "''") + "');");
        for (String line : output) {
           sb.append(line).append(System.lineSeparator());
        }
          logger.info(sb.toString());
      } catch (SQLException e) {
        if (e.getErrorCode() == 47944) logger.info(e.getMessage()); else throw new UPG5002(e);
      }
    }

    return Action.newJavaFix();
  }
  
}
