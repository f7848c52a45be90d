/*
 * A pre-upgrade check and fix-up for Oracle Label Security (OLS) audit data. checkCode builds an
 * anonymous PL/SQL block that reads the OLS status from sys.registry$, then looks for SYS.AUD$ and
 * SYS.PREUPG_AUD$ in dba_tables, and prints either SUCCESS or a '#'-joined report line. The engine
 * runs that block. When run is true, fixUpCode hands back a PL/SQL action that executes
 * olspreupgrade.sql from the target home. Otherwise it returns only a Java fix marker. The
 * constructor limits the check to the version window V102 (minIncVersion) to V121 (maxExcVersion).
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.utils.errors.IO100;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
		contact = "checkowner_a",
		lastModified = "08/29/18",
		fixable = true
)
public class ols_sys_move extends UpgradeCheck {
	public ols_sys_move(ChecksEngine engine) {
		super(engine);
		PDBCompatible	= true;
		fixable			= true;
		// Version window for this check, kept in minIncVersion and maxExcVersion.
		minIncVersion	= Version.V102;
		maxExcVersion	= Version.V121;
		stage			= Stage.PRECHECKS;
		severity		= Severity.ERROR;
	}
	@Override
	public Action checkCode(String oh, String conName) {
		// status stays -1 when the registry$ query raises anything, including no row, because of
		// the inner WHEN OTHERS handler, so -1 stands for OLS not registered. The failure flag is
		// set only when OLS is registered, the count of SYS.AUD$ is not exactly 1, and no
		// SYS.PREUPG_AUD$ exists. Because preaud_cnt is reused for the second count, the number
		// appended to the report line is 0 whenever the check fails.
		String checkCode = engine.assemble( 
				"DECLARE",
				"    preaud_cnt       INTEGER := 0;",
				"    status           NUMBER  := -1;",
				"    condition_exists BOOLEAN := FALSE;",
				"BEGIN",
				"    BEGIN",
				"        -- Check if OLS is installed in previous version",
				"        EXECUTE IMMEDIATE 'SELECT status FROM sys.registry$ WHERE cid=''OLS''",
				"                           AND namespace=''SERVER'''",
				"             INTO status;",
				"        EXCEPTION WHEN OTHERS THEN NULL;",
				"    END;",
				"  ",
				"    --",
				"    --    bug 16317592: check if SYS.aud$ already exists. may be upgrade",
				"    --    script was run before. If SYS.aud$ exists, don't do anything",
				"    --",
				"    SELECT count(*) INTO preaud_cnt FROM sys.dba_tables",
				"           WHERE table_name = 'AUD$' AND owner = 'SYS';",
				"  ",
				"    IF ((status != -1) AND (preaud_cnt != 1)) THEN",
				"        BEGIN",
				"            --",
				"            -- This check means the ols script has not been executed",
				"            --",
				"            EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_tables where OWNER=''SYS'' AND table_name=''PREUPG_AUD$'''",
				"              into preaud_cnt;",
				"            IF preaud_cnt = 0 THEN",
				"              condition_exists := TRUE;",
				"            END IF;",
				"        END;",
				"    END IF;",
				"  ",
				"    IF (NOT condition_exists) THEN",
				"        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
				"    ELSE",
				"        DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS#C_ORACLE_VERSION_REPORT#'||preaud_cnt);",
				"    END IF;",
				"END;",
				"/"
		);   
		return Action.newPlSqlAction( checkCode );
	}

	@Override
	public Action fixUpCode(String oh, String conName, boolean run) 
			throws IO100 {
		String olspreupgrade;
		// A dry call returns the Java fix marker and never resolves the script path.
		if (!run) return Action.newJavaFix();
		String scriptName1 = "olspreupgrade.sql";
		// Joins the target home with rdbms and admin using the platform separator, for example
		// <target home>/rdbms/admin where the separator is a slash.
		String localScript = String.join(Constants.FILE_SEP, uc.getTargetHome(), "rdbms", "admin");
		// The "@@" prefix is the SQL*Plus run-script form, so the action executes the script at
		// whatever path engine.getScriptToExecute returns for this name and directory.
		olspreupgrade = "@@" + engine.getScriptToExecute(scriptName1, localScript);
		return Action.newPlSqlAction(olspreupgrade);
	}

}
