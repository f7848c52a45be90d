/*
 * Fails the precheck when the database holds any SQLJ types. It does this by building a PL/SQL
 * block that prints SUCCESS or FAILURE and returning it as a PL/SQL action, with no evaluation in
 * Java.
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
        contact = "checkdev_d",
        fixable = false,
        lastModified = "08/08/18")
public class sqlj_typ_desupport extends UpgradeCheck {

    public sqlj_typ_desupport(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Version.V12202;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The block uses the CDB_SQLJ_TYPES view when it exists and DBA_SQLJ_TYPES only otherwise;
        // if neither view exists, the count stays 0 and the block prints SUCCESS. The counts run
        // through EXECUTE IMMEDIATE so the block still compiles when a view is missing, and rownum
        // <= 1 caps each existence count at 1.
        String checkCode = engine.assemble("DECLARE",
                "  cdb_sqlj_exists number := 0;",
                "  dba_sqlj_exists number := 0;",
                "  sqlj_type_cnt   number := 0;",
                "BEGIN",
                "  ",
                "  select count(*) into cdb_sqlj_exists from SYS.DBA_OBJECTS ",
                "  where owner = 'SYS' and object_type = 'VIEW'",
                "                      and object_name = 'CDB_SQLJ_TYPES'",
                "                      and rownum <= 1;",
                "  ",
                "  select count(*) into dba_sqlj_exists from SYS.DBA_OBJECTS ",
                "  where owner = 'SYS' and object_type = 'VIEW'",
                "                      and object_name = 'DBA_SQLJ_TYPES'",
                "                      and rownum <= 1;",
                "   ", 
                "  if (cdb_sqlj_exists > 0) then",
                "    execute immediate 'select count(*) from SYS.CDB_SQLJ_TYPES'",
                "      into sqlj_type_cnt;",
                "  elsif (dba_sqlj_exists > 0) then",
                "    execute immediate 'select count(*) from SYS.DBA_SQLJ_TYPES'",
                "      into sqlj_type_cnt;",
                "  end if;",
                "  ",
                "  if (sqlj_type_cnt = 0) then",
                "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  else",
                "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "  end if;",
                "END;",
                "/");
        // Any nonzero count, such as 3 types, makes the block print FAILURE.
        return Action.newPlSqlAction(checkCode);
    }
}
