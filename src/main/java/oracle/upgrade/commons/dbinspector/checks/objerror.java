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

/**
 * "sys.objerror$" table of the pre-upgrade database can contain
 * rows whose obj# does not have the corresponding
 * (bitand(flags,32768)=0) bit set in sys.obj$.
 * This check detects such inconsistent rows in the sys.objerror$ table,
 * and the fixup deletes them.
 */
@CheckInfo(
        contact = "dev_alpha",
        fixable = true,
        lastModified = "01/17/20"
)
public class objerror extends UpgradeCheck {

    public objerror(ChecksEngine engine) {
        super(engine);

        //when true the check will run in all the containers (CDBs)
        PDBCompatible = true;
        fixable = true;

        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;

        introducedInRelease = Version.V21;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Action checkCode(String oh, String conName) {
        // Prints the count of offending rows, or SUCCESS when there are none. The subquery must
        // stay identical to the one in fixUpCode, so the fixup deletes exactly the rows counted
        // here.
        String objerror = engine.assemble("DECLARE",
                "    cnt number;",
                "BEGIN",
                "    -- count number of objerror$ rows that don't have the corresponding",
                "    -- obj$.flags bit set",
                "    select count(*) into cnt from sys.objerror$",
                "     where obj# in (select obj# from sys.obj$ where bitand(flags,32768)=0);",
                "",
                "    if cnt > 0 then",
                "        DBMS_OUTPUT.PUT_LINE(cnt);",
                "    else",
                "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    end if;",
                "END;",
                "/");

        return Action.newPlSqlAction(objerror);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        // With run false only the fixup action is returned and the database is not touched.
        if (!run) {
            return Action.newJavaFix();
        }

        // The commit is part of the same script as the delete, so the removal is persisted as soon
        // as quickSQL runs it.
        String delObjError = String.join(Constants.NEW_LINE,
                "delete from sys.objerror$ where obj# in (select obj# from sys.obj$ where bitand(flags,32768)=0);",
                "commit;"
        );

        sql.quickSQL(conName, delObjError);
        return Action.newJavaFix();
    }
}
