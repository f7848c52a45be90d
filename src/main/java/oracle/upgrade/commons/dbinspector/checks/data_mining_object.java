/*
 * Reports whether any data mining model table objects live in a tablespace other than SYSTEM or
 * SYSAUX. The returned PL/SQL block prints SUCCESS when none are found and FAILURE otherwise.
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
 * Checks if the database has data mining objects outside SYSTEM and SYSAUX
 */
@CheckInfo(contact = "DEVFIVE", fixable = false, lastModified = "05/13/17")
public class data_mining_object extends UpgradeCheck {

    public data_mining_object(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.INFO;
        // The check is flagged as a validation check, in addition to being an INFO precheck.
        this.isValidationCheck = true;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // The join goes from modeltab$ through sys_objects to ts$ by tablespace number. rownum <=
        // 1 stops at the first match, so rows is 0 or 1.
        String checkCode
                = engine.assemble(
                        "DECLARE"
                        , "rows number;"
                        , "BEGIN"
                        , "  select count(1) into rows from sys.modeltab$ m, sys.ts$ t, sys.sys_objects s  "
                        , "  where m.obj#=s.object_id and s.ts_number=t.ts#"
                        , "  and t.name not in ('SYSTEM','SYSAUX')"
                        , "  and rownum <=1;"
                        , "  "
                        , "  IF rows=0 THEN"
                        , "    DBMS_OUTPUT.PUT_LINE('SUCCESS');"
                        , "  ELSE"
                        , "    -- There are data mining objects in the database"
                        , "    DBMS_OUTPUT.PUT_LINE('FAILURE');"
                        , "  END IF;"
                        , "END;"
                        , "/"
                );

        return Action.newPlSqlAction(checkCode);
    }
}
