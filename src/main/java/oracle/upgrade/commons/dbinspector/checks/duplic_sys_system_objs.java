/*
 * Counts SYSTEM-owned objects whose name and type together also match an object owned by SYS, and
 * warns when any exist. One count query runs in the given container: zero gives SUCCESS and any
 * other count gives FAILURE.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "devfour",
        fixable = false,
        lastModified = "12/17/20")

/**
 * Checks if there is any duplicate objects between SYS and SYSTEM which contain the same name and object type.
 */
public class duplic_sys_system_objs extends UpgradeCheck {

    public duplic_sys_system_objs(ChecksEngine engine) {
        super (engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {

        // Name and type are joined with an underscore so the IN test matches on both at once; a
        // fixed list of names is left out of the count.
        String query = String.join(" ",
                "SELECT count(*) FROM sys.dba_objects",
                " WHERE object_name||'_'||object_type in",
                "   (SELECT object_name||'_'||object_type",
                "    FROM sys.dba_objects WHERE owner = 'SYS')"
                , " AND owner = 'SYSTEM'",
                " AND object_name NOT IN ('AQ$_SCHEDULES','AQ$_SCHEDULES_PRIMARY',",
                "                         'DBMS_REPCAT_AUTH','DBMS_REPCAT_AUTH');");

        // The query yields a single count. A non-numeric reply would make parseInt throw
        // NumberFormatException out of the check.
        int queryCount = Integer.parseInt(sql.simpleQuery(conName, query));

        if (queryCount == 0) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult("FAILURE");
    }
}
