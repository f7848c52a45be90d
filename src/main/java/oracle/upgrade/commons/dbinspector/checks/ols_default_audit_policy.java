/*
 * Fails with ERROR severity when sys.obj$ holds an object named ORA_OLS_SCHEMA_CHANGES of type#
 * 115 whose flags lack the 4194304 bit. The PL/SQL block counts such rows and prints FAILURE for
 * any count above zero, SUCCESS for zero.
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
        contact = "dev_echo",
        fixable = false,
        lastModified = "12/01/22"
)
public class ols_default_audit_policy extends UpgradeCheck {
    
    public ols_default_audit_policy(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;

        minIncVersion = Constants.NONE;
        maxExcVersion = Version.V23;

        introducedInRelease = Version.V23;

        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Action checkCode(String oh, String conName) {
        // bitand with a one-bit mask returns either the mask or 0, so "!= 4194304" selects rows
        // with that bit clear. With no object of that name the count is 0 and the block prints
        // SUCCESS.
        String checkCode = engine.assemble("DECLARE",
                "    obj_exists NUMBER;",
                "    ",
                "BEGIN",
                "    select count(*) into obj_exists from sys.obj$ obj ",
                "    where obj.name = 'ORA_OLS_SCHEMA_CHANGES'",
                "    and obj.type# = 115",
                "    and bitand(obj.flags, 4194304) != 4194304;",
                "    ",
                "    IF (obj_exists > 0) THEN",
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
