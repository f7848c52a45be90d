package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
  contact = "dbadev5",
  fixable = true,
  lastModified = "01/07/19"
  )
public class rlp_param extends UpgradeCheck {
  /**
   * Create a new instance of this class
   */
  public rlp_param(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Version.V112;
    maxExcVersion = Version.V122;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
    // The fix-up is flagged to run serially.
    serialFixUp = true;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception{
    // get the parameter values from pfile
    String pFileParamValue =
        engine.getParamFromPFile("remote_login_passwordfile", PFileScope.AFTER_UPGRADE);
    String checkCode = null;
    String value="EXCLUSIVE";
    // if REMOTE_LOGIN_PASSWORDFILE is exists in pfile and its value is set 'EXCLUSIVE' then no need
    // action
    if(pFileParamValue!=null && pFileParamValue.equals(value)){
      // The pfile already holds EXCLUSIVE, so v$parameter is never consulted.
      checkCode = engine.assemble("DECLARE", "BEGIN", "  DBMS_OUTPUT.PUT_LINE('SUCCESS');", "END;","/");
    }
    else{
      // if REMOTE_LOGIN_PASSWORDFILE is exists in pfile but is not set to exclusive or not exist in pfile
      // then check through query
      checkCode =
      engine.assemble("DECLARE", "  is_rlp_shared    NUMBER := 0;",
                      "BEGIN",
                      "   ",
                      "  BEGIN",
                      "    EXECUTE IMMEDIATE",
                      "     'SELECT 1 FROM sys.v$parameter WHERE upper(name) = ''REMOTE_LOGIN_PASSWORDFILE'' AND upper(value) = ''SHARED''' INTO is_rlp_shared;",
                      "  EXCEPTION",
                      "    WHEN OTHERS THEN NULL;",
                      "  END;",
                      "  ",
                      "  IF (is_rlp_shared = 0)",
                      "  THEN",
                      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                      "  ELSE",
                      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                      "  END IF;",
                      "END;",
                      "/");
    }
    // In the query path, FAILURE comes only from a live value of SHARED, matched
    // case-insensitively. No row, or any query error, leaves is_rlp_shared at 0 and gives SUCCESS.
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception{
    String parameter="remote_login_passwordfile";
    // The value carries its own quotes as written into the pfile, unlike the unquoted comparison
    // in checkCode.
    String value="'EXCLUSIVE'";
    // if exists then replace its value or else add
    if(run){
      engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
    }
    // With run false the pfile is left untouched, but a Java fix action is still returned.
    return Action.newJavaFix();
  }
}
