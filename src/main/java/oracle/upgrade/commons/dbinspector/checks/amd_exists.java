/*
 * Detects an AMD entry in the server component registry and can remove it by running catnoamd.sql.
 * checkCode builds a PL/SQL block whose DBMS_OUTPUT lines form the check result. With run false,
 * fixUpCode only returns the Java fix descriptor; with run true it also executes the script.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.utils.errors.IO100;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This is a check for Upgrade definition.
 */
@CheckInfo(contact = "USER_B", fixable = true, lastModified = "05/13/17")
public class amd_exists extends UpgradeCheck
{
  public amd_exists(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {
    // n_status stays -1 when the SELECT finds no row or raises any error, because the handler
    // swallows every exception, and then SUCCESS is printed. DB_VERSION_4_DOTS is printed in every
    // case, so when an AMD row exists it is the only output line.
    String checkCode = engine.assemble(
        "DECLARE",
        "  n_status NUMBER := -1;",
        "BEGIN",
        "  --",
        "  -- Is AMD around?",
        "  --",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "       'SELECT  status FROM sys.registry$ WHERE cid=''AMD''",
        "          AND namespace=''SERVER'''",
        "       INTO n_status;",
        "  EXCEPTION",
        "      WHEN OTHERS THEN NULL; -- AMD not in registry",
        "  END;",
        "",
        "  IF (n_status = -1) THEN",
        "    -- AMD not in registry",
        "    -- or output is XML, return success",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  END IF;",
        "",
        "  --",
        "  -- This is a manual only check",
        "  --",
        "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
        "END;",
        "/"
    );
    
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run)
    throws SQLException, IO100
  {
    // Nothing is executed here. Both branches return the same kind of Java fix descriptor.
    if (!run )
    {
      return Action.newJavaFix();
    }
    // RUN FIXUP
    String scriptName = "catnoamd.sql";
    // The local candidate path is the target home's olap/admin directory, and getScriptToExecute
    // picks the script path from it. The @@ prefix makes the result a SQL*Plus script invocation,
    // which runNotReRunnableScript then runs against conName.
    String localScript = String.join(Constants.FILE_SEP,
                                     uc.getTargetHome(),
                                     "olap", "admin");
    String catnoamd = "@@"  + engine.getScriptToExecute(scriptName, localScript);
    runNotReRunnableScript(catnoamd, conName); 
    return Action.newJavaFix();
  }
}
