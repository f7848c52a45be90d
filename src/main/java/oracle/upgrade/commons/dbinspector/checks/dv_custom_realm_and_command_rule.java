/*
 * Generates a PL/SQL block that prints FAILURE, reported at INFO severity, when the DVSYS user
 * exists and the Database Vault option is TRUE in v$option. In every other case it prints SUCCESS.
 * The block is returned as an action and is not run here.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(
        contact = "DEVSIX",
        fixable = false,
        lastModified = "02/05/25")

/*
 * Informs when Database Vault is present and enabled.
 */
public class dv_custom_realm_and_command_rule <
        CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public dv_custom_realm_and_command_rule(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.INFO;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // A missing DVSYS user prints SUCCESS and returns before v$option is read. Otherwise the
        // sum must be exactly 2. For example, one DVSYS row plus one TRUE option row gives 1 + 1 =
        // 2 and prints FAILURE, while no TRUE option row gives 1 and prints SUCCESS.
        String plsqlDVEnabled = engine.assemble(

                "DECLARE",
                "  dv_count number := 0;",
                "  dv_count1 number := 0;",
                "BEGIN",
                "  EXECUTE IMMEDIATE 'select count(*) from sys.user$ where name = ''DVSYS''' into dv_count;",
                "  IF (dv_count = 0) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS'); ",
                "    return;",
                "  END IF;",
                "  EXECUTE IMMEDIATE 'select count(*) from sys.v$option where parameter = ''Oracle Database Vault'' and value = ''TRUE''' INTO dv_count1;",
                "  IF (dv_count + dv_count1 = 2) THEN",
                "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  END IF;",
                "END;",
                "/"
        );
        return Action.newPlSqlAction(plsqlDVEnabled);
    }

}
