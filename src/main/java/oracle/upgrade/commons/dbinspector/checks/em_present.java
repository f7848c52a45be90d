/*
 * WARNING precheck for sources below V12101 that detects a registered EM component and can remove
 * it. checkCode counts sys.registry$ rows with cid 'EM' whose status is neither 99 nor 8, printing
 * SUCCESS for zero and a report token otherwise. fixUpCode, when asked to run, executes
 * emremove.sql from the target home's rdbms/admin directory against the given container.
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

@CheckInfo(
        contact      = "devcontact_f",
        fixable      = true,
        lastModified = "05/14/17")
public class em_present extends UpgradeCheck {

    public em_present(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible       = true;
        this.fixable             = true;
        this.minIncVersion       = Constants.NONE;
        this.maxExcVersion       = Version.V12101;
        this.stage               = Stage.PRECHECKS;
        this.severity            = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName)throws SQLException {
        // Registry rows whose status is 99 or 8 are excluded, so an EM entry that exists only in
        // those states still passes.
        String checkCode = engine.assemble(
        "DECLARE",
        "rows number;",
        "BEGIN",
        "  SELECT count(1) into rows FROM sys.registry$ WHERE cid='EM'",
        "  AND status NOT IN (99,8);",
        "  IF rows = 0 THEN",
        "    -- EM not here.",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT#DB_VERSION_4_DOTS');",
        "  END IF;",
        "END;",
        "/"
        );
        return Action.newPlSqlAction(checkCode);

    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException, IO100 {
        // With run false no script is executed, and the same empty Java fix action is returned as
        // after a real run.
        if (!run) {
            return Action.newJavaFix();
        }
        String scriptName = "emremove.sql";
        // Joins the target home, rdbms and admin with the platform file separator to form the
        // directory handed to getScriptToExecute.
        String localScript = String.join(Constants.FILE_SEP, uc.getTargetHome(), "rdbms", "admin");
        // The @@ prefix turns the resolved path into a SQL*Plus-style script call, which is then
        // run in conName.
        String emremove = "@@" + this.engine.getScriptToExecute("emremove.sql", localScript);
        runNotReRunnableScript(emremove, conName);

        return Action.newJavaFix();
    }

}
