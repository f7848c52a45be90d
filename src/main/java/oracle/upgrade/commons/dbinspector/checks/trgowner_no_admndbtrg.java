/*
 * Recommends, before the upgrade, that each owner of a database-level trigger holds ADMINISTER
 * DATABASE TRIGGER as a direct grant. Both methods only build PL/SQL text and return it as an
 * action for the engine to run. The check counts triggers whose owner is missing from the grantees
 * of that privilege, and the fixup grants the privilege to each such owner.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Flags a failure if there is at least one database trigger owned by a user not granted ADMINISTER DATABASE TRIGGER.
 *
 */
@CheckInfo(
        contact = "rbrown", 
        fixable = true, 
        lastModified = "04/04/18"
)
public class trgowner_no_admndbtrg extends UpgradeCheck {

	public trgowner_no_admndbtrg(ChecksEngine engine) {
		super(engine);
		
		PDBCompatible = true;
		fixable = true;
		minIncVersion = Constants.NONE;
		maxExcVersion = Constants.NONE;
		stage = Stage.PRECHECKS;
		severity = Severity.RECOMMEND;
	}

	@Override
	public Action checkCode(String oh, String conName) throws SQLException {
        // The quotes inside the dynamic query are doubled because the query is a PL/SQL string
        // literal. RTRIM lets a padded 'DATABASE ' value still match. A user who holds the
        // privilege only through a role is not a grantee row here, so that user still counts as
        // lacking it.
        String checkCode = engine.assemble(
				"DECLARE",
			    "    TRG_EXISTS     NUMBER := 0;", 
			    "    TRGADM_QUERY   VARCHAR2(300) :='';", 
			    "BEGIN",
			    "    TRGADM_QUERY:= 'SELECT COUNT(OWNER) TRG_EXISTS FROM SYS.DBA_TRIGGERS ", 
			    "                    WHERE RTRIM(BASE_OBJECT_TYPE)=''DATABASE'' AND ", 
			    "                    OWNER NOT IN (SELECT GRANTEE FROM SYS.DBA_SYS_PRIVS ", 
			    "                    WHERE PRIVILEGE=''ADMINISTER DATABASE TRIGGER'')';", 
			    "    EXECUTE IMMEDIATE TRGADM_QUERY INTO TRG_EXISTS; ",
                "    IF TRG_EXISTS = 0 THEN", 
			    "       DBMS_OUTPUT.PUT_LINE('SUCCESS');", 
			    "    ELSE", 
			    "       DBMS_OUTPUT.PUT_LINE('FAILURE');", 
			    "    END IF;", 
			    "END;",
			    "/");
        
		return Action.newPlSqlAction(checkCode);
	}

	@Override
	public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
		// DISTINCT means an owner of two triggers gets one grant. Each GRANT has its own exception
		// handler, so a failure for one owner adds 1 to error_cnt and the loop still grants to the
		// rest. The block prints FAILURE if any grant failed and SUCCESS otherwise.
		String fixCode = engine.assemble(
		"DECLARE", 
		"    error_cnt NUMBER :=0;", 
	    "    CURSOR c_grant IS",
	    "        SELECT distinct OWNER as grant_to_owner",
	    "        FROM SYS.DBA_TRIGGERS",
	    "        WHERE RTRIM(BASE_OBJECT_TYPE)='DATABASE'",
        "          AND OWNER NOT IN  (SELECT GRANTEE FROM SYS.DBA_SYS_PRIVS WHERE PRIVILEGE='ADMINISTER DATABASE TRIGGER');",  
        "BEGIN", 
	    "    FOR owng IN c_grant LOOP", 
	    " \tBEGIN", 
	    " \t  EXECUTE IMMEDIATE 'GRANT ADMINISTER DATABASE TRIGGER TO '|| owng.grant_to_owner;", 
	    " \t  EXCEPTION WHEN OTHERS THEN", 
	    " \t\terror_cnt:= error_cnt + 1;", 
	    " \tEND;",
	    "    END LOOP;",
	    "",
	    "    IF (error_cnt=0) THEN",
	    "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
	    "    ELSE",
	    "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
	    "    END IF;",
	    " END trgowner_no_admndbtrg_fixup;", 
	    "/");

		return Action.newPlSqlAction(fixCode);
	}
}
