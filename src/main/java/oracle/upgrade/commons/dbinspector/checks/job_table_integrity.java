/*
 * Builds a block that walks sys.job$ in job order and collects a line for each defect it finds,
 * then prints them all together, or SUCCESS when there are none. checkCode returns the block unrun
 * as a PL/SQL action.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks the integrity of the job table.
 * 
 */
@CheckInfo(contact="kwest",fixable=false,lastModified="11/14/2018")
public class job_table_integrity extends UpgradeCheck {

	/**
	 * Bounded above by V19 as maxExcVersion with no lower bound; it is a warning-level precheck
	 * that may run in PDBs.
	 */
	public job_table_integrity(ChecksEngine engine) {
		super(engine);
		PDBCompatible=true;
		fixable=false;
		minIncVersion=Constants.NONE;
		maxExcVersion=Version.V19;
		introducedInRelease=Version.V19;
		stage=Stage.PRECHECKS;
		severity=Severity.WARNING;
	}
	
	
/**
 * The check will test the integrity of the job table.
 * It will identify the following problems:
 * <ul>
 * <li> a job with a null 'what' field
 * <li> a job whose powner is not an existing user
 * <li> a job with an interval expression that cannot be parsed
 * </ul>
 */
	@Override
	public Action checkCode(String oh, String conName) {
		// Each test appends 'job text <br>' to invalid_jobs and sets have_errors, so one job can
		// appear up to three times, e.g. '7 cannot have a null 'what' field <br>7 has an invalid
		// powner field: X <br>'. The owner lookup treats any failure, such as no matching user, as
		// invalid. An interval that is null or the text NULL is skipped. Any other interval is
		// wrapped in a cast to timestamp with time zone and only parsed, never executed, so a
		// parse error marks it invalid.
		String checkCode=engine.assemble(
				"DECLARE",
				"  next_date int;",
				"  invalid_jobs CLOB := '';",
				"  interval_col CLOB ;",
				"  uname VARCHAR2(128);",
				"  have_errors NUMBER := 0;",
				"BEGIN",
				"  for job in (select job, interval#, what, powner from sys.job$ order by job) loop",
				"    if job.what is null then",
				"      invalid_jobs :=    invalid_jobs",
				"                      || job.job",
				"                      || ' cannot have a null ''what'' field <br>';",
				"      have_errors := 1;",
				"    end if;",
				"    begin",
				"      select username into uname from sys.dba_users where username = job.powner;",
				"    exception when others then",
				"      invalid_jobs :=    invalid_jobs",
				"                      || job.job",
				"                      || ' has an invalid powner field: '",
				"                      || job.powner || ' <br>';",
				"      have_errors := 1;",
				"    end;",
				"    if job.interval# is not null and upper(job.interval#) <> 'NULL' then",
				"",
				"      /*",
				"       *  interval_col is only used to parse a statement, not execute, so this is safe",
				"       *  only other alternative is to add a sink node, which may not be available for values returned from cursors",
				"       */",
				"      interval_col := sys.dbms_assert.noop(job.interval#);",
				"      begin",
				"        next_date := dbms_sql.open_cursor();",
				"                dbms_sql.parse(next_date,                       'select cast((' || interval_col || ') as timestamp with time zone) from sys.dual',                       dbms_sql.native);",
				"        dbms_sql.close_cursor(next_date);",
				"      exception when others then",
				"        invalid_jobs :=    invalid_jobs",
				"                        || job.job",
				"                        || ' has invalid interval expression: '",
				"                        || interval_col || ' <br>';",
				"        have_errors := 1;",
				"      end;",
				"    end if;",
				"  end loop;",
				"",
				"  if have_errors = 1 then",
				"    dbms_output.put_line(invalid_jobs);",
				"    return;",
				"  end if;",
				"",
				"  dbms_output.put_line('SUCCESS');",
				"END;",
				"/");
		// The caller receives the block text; its output, SUCCESS or the <br>-joined list, becomes
		// the result.
		return Action.newPlSqlAction(checkCode);
	}

}
