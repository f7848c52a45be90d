/*
 * Warning-level precheck, starting from V12201, that reports unified audit records still held in
 * OS spillover files, with a fix that loads them into the database. The check block reads the
 * CATPROC version and the current container ID. It counts sys.gv$unified_audit_trail only when the
 * version is at least 12.2 and the container ID is neither 1 nor 2. Both methods return PL/SQL
 * actions and execute nothing themselves.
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

@CheckInfo(
    contact              = "contact04",
    fixable              = true,
    lastModified         = "11/14/2018"
)
public class uniaud_records_in_file extends UpgradeCheck {
    public uniaud_records_in_file(
        final ChecksEngine engine
    ) {
        super(engine);
        PDBCompatible = true;
        fixable              = true;
        minIncVersion        = Version.V12201;
        maxExcVersion        = Constants.NONE;
        introducedInRelease  = Version.V192;
        stage                = Stage.PRECHECKS;
        severity             = Severity.WARNING;
    }

    @Override
    public Action checkCode(
        String oh,
        String conName
    ) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  aud_recs     NUMBER := 0;",
                "  db_version   VARCHAR2(5);",
                "  cur_con_id   NUMBER := 0;",
                "",
                "BEGIN",
                "",
                "  -- Get the current db version",
                "  SELECT SUBSTR(version,1,4) INTO db_version FROM sys.registry$",
                "  WHERE cid = 'CATPROC';",
                "",
                "  -- lrg 22212908: Get current container ID",
                "  select sys_context('userenv', 'con_id') into cur_con_id from sys.dual;",
                "",
                "  -- GV$UNIFIED_AUDIT_TRAIL gets us the number of unified audit records",
                "  -- present in the OS spillover audit files starting RDBMS 12.2 release.",
                "  -- Thus, this check should be restricted to db version >= 12.2.",
                "  -- For other db versions < 12.2, we can recommend it through documentation.",
                "  -- lrg 22212908: Attempt to check only if not in CDB$ROOT or PDB$SEED",
                "  IF db_version >= ('12.2') AND (cur_con_id != 1) AND (cur_con_id != 2) THEN",
                "",
                "    -- Get the number of unified audit records present in OS Spillover",
                "    -- audit files (.bin format)",
                "    SELECT count(*) into aud_recs from sys.gv$unified_audit_trail;",
                "",
                "    -- Any record present is expected to be reported",
                "    IF (aud_recs > 0) THEN -- records not yet loaded to DB audit table",
                "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "      return;",
                "    END IF;",
                "  END IF;",
                "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/"
        );
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(
        String oh,
        String conName,
        boolean run
    ) {
        // The block calls the load procedure with no arguments and has no exception handler, so
        // any error it raises reaches whoever runs the block.
        String checkCode = engine.assemble(
                "BEGIN",
                "  SYS.DBMS_AUDIT_MGMT.LOAD_UNIFIED_AUDIT_FILES;",
                "END;",
                "/"
        );
        return Action.newPlSqlAction(checkCode);
    }
}
