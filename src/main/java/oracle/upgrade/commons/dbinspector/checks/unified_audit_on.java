/*
 * Warning-level precheck that flags a database whose Unified Auditing option reads FALSE while
 * traditional auditing is still in effect. It returns a PL/SQL block that reads v$option,
 * v$parameter and the three DBA audit-option views, and decides the result inside the database.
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
    contact = "contact06",
    fixable = false,
    lastModified = "12/01/22"
)
public class unified_audit_on extends UpgradeCheck {
    public unified_audit_on(
            final ChecksEngine engine
    ) {
        super(engine);
        PDBCompatible = true;
        fixable              = false;
        minIncVersion        = Constants.NONE;
        // maxExcVersion and introducedInRelease are both V23, and there is no lower bound.
        maxExcVersion        = Version.V23;
        introducedInRelease  = Version.V23;
        stage                = Stage.PRECHECKS;
        severity             = Severity.WARNING;
    }

    @Override
    public Action checkCode(
            String oh,
            String conName
    ) {
        // FAILURE needs three things together: audit_trail is not NONE, uniaud_on equals 'FALSE',
        // and at least one privilege, statement or object audit option exists or
        // AUDIT_SYS_OPERATIONS is 'TRUE'. For example, audit_trail DB, uniaud_on FALSE and
        // stmt_count 3 gives FAILURE, but the same values with audit_trail NONE give SUCCESS. A
        // NULL in any compared value makes the IF unknown and falls to SUCCESS. Each SELECT INTO
        // must return exactly one row, or the block raises an error because it has no handler.
        String checkCode = engine.assemble(
                "DECLARE",
                "    priv_count NUMBER;",
                "    stmt_count NUMBER;",
                "    obj_count  NUMBER;",
                "    audit_trail varchar2(64);",
                "    sys_oper varchar2(32);",
                "    uniaud_on  varchar2(64);",
                "    ",
                "BEGIN",
                "    execute immediate 'select value from sys.v$option where PARAMETER = ''Unified Auditing''' into uniaud_on;",
                "    execute immediate 'select value from sys.v$parameter where upper(name) = ''AUDIT_SYS_OPERATIONS''' into sys_oper;",
                "    execute immediate 'select value from sys.v$parameter where upper(name) = ''AUDIT_TRAIL''' into audit_trail;",
                "    execute immediate 'select count(*) from sys.DBA_PRIV_AUDIT_OPTS' into priv_count;",
                "    execute immediate 'select count(*) from sys.DBA_STMT_AUDIT_OPTS' into stmt_count;",
                "    execute immediate 'select count(*) from sys.DBA_OBJ_AUDIT_OPTS' into obj_count;",
                "    ",
                "    IF ((audit_trail != 'NONE') and (uniaud_on = 'FALSE' and (priv_count > 0 OR stmt_count > 0 OR obj_count > 0 OR sys_oper = 'TRUE'))) THEN",
                "         DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "    ELSE ",
                "         DBMS_OUTPUT.PUT_LINE('SUCCESS'); ",
                "    END IF;",
                "END;",
                "/"
        );
        return Action.newPlSqlAction(checkCode);
    }
}
