/*
 * Checks, after the upgrade, for user-owned constraints that the constraint precheck has not yet
 * marked, and runs the target home's post-upgrade marking script when asked. checkCode returns a
 * PL/SQL block that prints SUCCESS or FAILURE. fixUpCode runs a SQL script from the new Oracle
 * home, writes its log under the job's postfixups directory, and returns the log path. The
 * constructor limits the check to the POSTCHECKS stage with RECOMMEND severity, and to source
 * versions below V234.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Looks for user-owned constraints that are not yet marked by the constraint precheck
 */
@CheckInfo(contact = "DEVONE", fixable = false, lastModified = "05/06/24")
public class constraint_precheck_unmarked extends UpgradeCheck {

    public constraint_precheck_unmarked(ChecksEngine engine) {
        super(engine);
        // The check is allowed inside PDBs. The version bounds run from no lower limit up to V234,
        // which is excluded, and the check exists from release V235.
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Version.V234;
        this.introducedInRelease = Version.V235;
        this.removedInRelease = Constants.NONE;
        this.stage = Stage.POSTCHECKS;
        this.severity = Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {

        // The block counts constraints of type# 1 where neither of the two defer bits tested by
        // bitand is set, and where the owning user or the object is not Oracle-maintained. ROWNUM
        // = 1 stops the count at the first match, so rows is either 0 (SUCCESS) or 1 (FAILURE).
        String checkCode
                = engine.assemble(
                        "DECLARE"
                        , "rows number;"
                        , "BEGIN"
                        , "    SELECT count(1) into rows"
                        , "    from sys.dba_users u, sys.dba_objects o, sys.con$ con, sys.cdef$ c"
                        , "    where u.user_id = con.owner# and con.con# = c.con#"
                        , "        and c.obj# = o.object_id"
                        , "        and c.type# = 1 and bitand(c.defer,524288) != 524288"
                        , "        and bitand(c.defer,4194304) != 4194304"
                        , "        and (u.oracle_maintained = 'N' or o.oracle_maintained = 'N')"
                        , "        AND ROWNUM = 1;"
                        , "  IF rows = 0 THEN"
                        , "    DBMS_OUTPUT.PUT_LINE('SUCCESS');"
                        , "  ELSE"
                        , "    DBMS_OUTPUT.PUT_LINE('FAILURE');"
                        , "  END IF;"
                        , "END;"
                        , "/"
                );

        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException, CommonException {

        // When run is false, only the Java fix marker is returned and no script is executed.
        if(!run)
            return Action.newJavaFix();

        String scriptName = "conspchk_postupgrade.sql";
        // The container name goes into the log file name, so each container writes its own log;
        // for CDB$ROOT the name is conspchk_postupgrade_CDB$ROOT.log.
        String outputName = "conspchk_postupgrade_" + conName + ".log";

        // Script details
        String localScript = String.join(Constants.FILE_SEP, uc.getTargetHome(), "rdbms", "admin");
        // The output path is built as logDir/jobId/<postfixups stage directory>/<outputName>,
        // joined with the platform file separator.
        String outputPath = String.join(
                Constants.FILE_SEP, uc.getLogDir(), String.valueOf(job.getJobId()), Stage.POSTFIXUPS.getDirectory().val(), outputName);

        // The "@@" prefix makes the resolved script path into a SQL*Plus start command. It runs
        // through runNotReRunnableScript for this container, and its output goes to outputPath.
        String conspchk = "@@" + engine.getScriptToExecute(scriptName, localScript);
        runNotReRunnableScript(conspchk, conName, outputPath);

        return Action.newJavaResult(outputPath);
    }
}
