/*
 * Builds the pre-upgrade check and fixup for the resource_limit initialization parameter.
 * checkCode reads the parameter from the parameter file for the during-upgrade scope. Unless the
 * value is already "FALSE", it returns a PL/SQL block that queries the dictionary and prints
 * SUCCESS or a warning token. fixUpCode, when run, writes resource_limit=FALSE into that same
 * scope, so a later checkCode call takes the short path and passes.
 */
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

/**
 *<PRE>
 *  RDBMS Identifier:  DEFAULT_RESOURCE_LIMIT.java
 *  </PRE>
 */
@CheckInfo(
           contact     = "OWNER_A", 
           fixable     = true, 
           lastModified= "05/13/17")
public class default_resource_limit extends UpgradeCheck 
{

  /**
   * Constructor.
   * @param engine
   */
  public default_resource_limit(ChecksEngine engine)
  {
    super(engine);
    
    // The check runs in pluggable databases and offers an automatic fixup. It is limited to the
    // version window set by minIncVersion and maxExcVersion, and it reports as a warning during
    // prechecks.
    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = Version.V102;
    this.maxExcVersion = Version.V12102;
    this.stage    = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
    isValidationCheck = true;
  }
  
  @SuppressWarnings("nls")
  @Override
	public Action checkCode(String oh, String conName) throws Exception {
		String checkCode = null;
		// Reads the same parameter file scope that fixUpCode writes to, which is what links the
		// two methods.
		String pFileParamValue = engine.getParamFromPFile("resource_limit", PFileScope.DURING_UPGRADE);
		// The comparison is exact and case-sensitive, so a value of "false", a value with extra
		// spaces, and a null value all fall through to the full dictionary check.
		if (pFileParamValue != null && pFileParamValue.equals("FALSE")) {
			// With resource_limit already forced to FALSE, the block only prints SUCCESS and never
			// queries the dictionary.
			checkCode = engine.assemble("DECLARE", 
					"BEGIN", 
					"  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
					"END;", 
					"/");

		} else {
			// The dynamic SELECT returns a row only when all three conditions hold; otherwise
			// NO_DATA_FOUND leaves ret_val at 0. Any other error is printed by the OTHERS handler,
			// where ret_val also stays 0, so the block still ends by printing SUCCESS after the
			// error text.
			checkCode = engine.assemble("DECLARE", 
					"  ret_val      NUMBER := 0;     -- return value from check_stmt", 
					"  check_stmt   VARCHAR2(1000);  -- check if resource_limit warning is needed", "BEGIN", 
					"  ", 
					"  --", 
					"  --    RESOURCE_LIMIT warning is needed IF 1 is returned because all conditions",
					"  --    are met:", 
					"  --    a) if RESOURCE_LIMIT init parameter is currently using the default value",
					"  --       AND", 
					"  --    b) there are non-default/non-unlimited customized resource limits",
					"  --       applied to 1 or more users", 
					"  --       AND", 
					"  --    c) db-to-be-upgraded's version is at 12.1.0.1 or older", 
					"  --", 
					"  check_stmt :=", 
					"    'SELECT 1 FROM sys.v$parameter ' ||", 
					"    'WHERE ' ||", 
					"    '( ' ||                                                 -- criteria (a)",
					"    '    (upper(name) = ''RESOURCE_LIMIT'' AND isdefault = ''TRUE'') ' ||",
					"    '  AND ' ||                                             -- criteria (b)",
					"    '    0 < (SELECT count(*) ' ||", 
					"    '         FROM sys.dba_users ' ||", 
					"    '         WHERE profile in ' ||",
					"    '           (SELECT unique(profile) ' ||", 
					"    '            FROM sys.dba_profiles ' ||",
					"    '            WHERE resource_type = ''KERNEL'' and ' ||",
					"    '                  limit not in (''UNLIMITED'', ''DEFAULT'')) ' ||", 
					"    '        ) ' ||", 
					"    '  AND ' ||                                             -- criteria (c)",
					"    '    1 = (SELECT count(*) ' ||", 
					"    '         FROM sys.registry$ ' ||", 
					"    '         WHERE ' ||", 
					"    '           upper(cid) = ''CATPROC'' AND ' ||",
					"    '           (substr(version, 1, 4) in (''10.2'', ''11.1'', ''11.2'') ' ||",
					"    '            OR substr(version, 1, 8) = ''12.1.0.1'') ' ||", 
					"    '        ) ' ||", 
					"    ')';",
					"", 
					"  -- check if a warning - about RESOURCE_LIMIT defaulting to TRUE starting",
					"  -- in 12102 - needs to be generated", 
					"  BEGIN", 
					"    EXECUTE IMMEDIATE", 
					"       check_stmt",
					"       INTO ret_val;", 
					"  EXCEPTION", 
					"    WHEN NO_DATA_FOUND THEN", 
					"      ret_val := 0;",
					"    WHEN OTHERS THEN", 
					"      dbms_output.put_line('ORA' || SQLCODE ||",
					"                           ': Error in DEFAULT_RESOURCE_LIMITS check_stmt:');",
					"      dbms_output.put_line(SQLERRM);", 
					"  END; ", 
					"",
					"  -- return success status if check returns a 0",
					"  -- i.e., don't generate warning if ret_val is 0 and do generate warning",
					"  -- if ret_val is 1.", 
					"  IF (ret_val = 0) THEN",
					"    DBMS_OUTPUT.PUT_LINE('SUCCESS');", 
					"  ELSE",
					"    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');", 
					"  END IF;",
					"END;", 
					"/");
		}

		return Action.newPlSqlAction(checkCode);

	}

  @SuppressWarnings("nls")
  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
	  
	final String parameter = "resource_limit";
	final String value = "FALSE";
	// With run false nothing is written and the caller only gets a Java fix action. With run true
	// the parameter file entry is updated, or added if absent, before the same action is returned.
	if (run) {
		engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
	}
	return Action.newJavaFix();
  }
}
