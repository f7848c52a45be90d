/*
 * Reports FAILURE when the database has any scheduler job owned by AUDSYS and SUCCESS otherwise.
 * It does this by returning an anonymous PL/SQL block for the engine to run, and the block prints
 * one of the two words through DBMS_OUTPUT.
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

@CheckInfo(contact = "asmith", fixable = false,
    lastModified = "05/04/23")
public class audsys_job_exist extends UpgradeCheck {
    public audsys_job_exist(ChecksEngine engine) {
    super(engine);
        PDBCompatible = true;
        fixable=false;
        minIncVersion = Constants.NONE;
        // Sets the upper version bound to V23 with no lower bound, the same release recorded as
        // introducedInRelease.
        maxExcVersion = Version.V23;
        introducedInRelease = Version.V23;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }
    
        @Override
        public Action checkCode(String oh, String conName) {
                // The count runs through execute immediate, so dba_scheduler_jobs is resolved when
                // the statement executes, not when the block compiles. A count of one or more
                // prints FAILURE.
                String checkCode = engine.assemble(
                        "DECLARE",
                        "   audsys_jobs_count NUMBER;",
                        "    ",  
                        "BEGIN",
                        "  BEGIN",
                        "    execute immediate 'select count(*) from dba_scheduler_jobs where owner=''AUDSYS''' into audsys_jobs_count;",
                        "    ",
                        "    IF (audsys_jobs_count > 0) THEN",
                        "         DBMS_OUTPUT.PUT_LINE('FAILURE');",
                        "    ELSE ",
                        "         DBMS_OUTPUT.PUT_LINE('SUCCESS'); ",
                        "    END IF;",
                        "  END;",
                        "END;",
                        "/"
                );
                return Action.newPlSqlAction(checkCode);
        }
}
