/*
 * Checks whether the registry holds EXF or RUL server components and, when asked, removes them
 * before the upgrade. The constructor sets the flags the checks engine reads: runnable from a
 * pluggable container, fixable, prechecks stage, informational severity, version bounds from NONE
 * to V12101 and a V23 removal release. checkCode returns a PL/SQL block for the engine to run.
 * fixUpCode either returns a Java fix marker at once or first runs the two removal scripts from
 * the target home.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.utils.errors.IO100;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * --------------------------------------------------------------------------------
 * metal$com$.checks.generic.exf_rul_exists
 * --------------------------------------------------------------------------------
 *
 * Purpose/description:
 *
 *   See if the EXF and/or RUL components are in the registry. These components
 *   are removed during the upgrade, and this indicates whether they are in the
 *   upgrading database or not.
 *
 */
@CheckInfo(contact = "SDAS", fixable = true, lastModified = "05/14/17" )
public class exf_rul_exists extends UpgradeCheck {
  public exf_rul_exists (ChecksEngine engine){
    super(engine);
    PDBCompatible      = true;
    fixable            = true;
    minIncVersion      = Constants.NONE;
    maxExcVersion      = Version.V12101;
    removedInRelease   = Version.V23;
    stage              = Stage.PRECHECKS;
    severity           = Severity.INFO; // check is informational only
  }


  public Action checkCode(String oh, String conName) throws SQLException {

    // The count runs through EXECUTE IMMEDIATE inside its own block, so any SQL error there
    // becomes application error -20000 with a fixed INTERNAL_ERROR message instead of a raw
    // failure; n_count starts at -1 and changes only if the query succeeds.
    String checkCode = engine.assemble("DECLARE",
                                       "  n_count NUMBER := -1;",
                                       "BEGIN",
                                       "  --",
                                       "  -- See if EXF and/or RUL components exist, they will be",
                                       "  -- removed during the upgrade so let them know they can remove them",
                                       "  -- before the upgrade.",
                                       "  --",
                                       "  BEGIN",
                                       "    EXECUTE IMMEDIATE",
                                       "       'SELECT count(*) FROM sys.registry$",
                                       "        WHERE (cid=''RUL'' OR cid=''EXF'')",
                                       "          AND namespace=''SERVER'''",
                                       "       INTO n_count;",
                                       "  EXCEPTION",
                                       "      WHEN OTHERS THEN",
                                       "        -- error executing the sql statement",
                                       "        RAISE_APPLICATION_ERROR(-20000, 'INTERNAL_ERROR: SQL error during exf_rul_exists_check');",
                                       "  END;",
                                       "  ",
                                       "  IF (n_count = 0) THEN",
                                       "    --",
                                       "    -- does not exist",
                                       "    --",
                                       "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                                       "  END IF;",
                                       "",
                                       "  DBMS_OUTPUT.PUT_LINE('FAILURE');",
                                       "END;",
                                       "/");

    return Action.newPlSqlAction(checkCode);
  }


  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException, IO100 {

    // With run false nothing touches the database and the same Java fix action is returned, so
    // callers get one shape of result either way.
    if (!run) {
      return Action.newJavaFix();
    }

    String scriptName1 = "catnorul.sql";
    String scriptName2 = "catnoexf.sql";
    // The scripts are looked up under the target home's rdbms/admin directory, with the parts
    // joined by Constants.FILE_SEP.
    String localScript = String.join(Constants.FILE_SEP, uc.getTargetHome(),"rdbms","admin");
    String script1 = "@@" + engine.getScriptToExecute(scriptName1, localScript);
    String script2 = "@@" + engine.getScriptToExecute(scriptName2, localScript);
    // The '@@' prefix is the SQL*Plus form for running a script file. catnorul.sql comes before
    // catnoexf.sql, one per line, and both go out in a single call that treats the text as a
    // script not to be rerun.
    String catnoexf = String.join(Constants.NEW_LINE, script1, script2);
    runNotReRunnableScript(catnoexf, conName);
    return Action.newJavaFix();

  }
}
