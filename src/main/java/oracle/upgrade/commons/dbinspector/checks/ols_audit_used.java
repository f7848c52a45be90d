/*
 * Warns when Oracle Label Security is installed, enabled and has audit options configured. One
 * PL/SQL block prints FAILED only when all three hold; every other path prints SUCCESS. The engine
 * receives the block as a PL/SQL action.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "dev_delta",
        fixable = false,
        lastModified = "09/25/23"
)
public class ols_audit_used extends UpgradeCheck {

    public ols_audit_used(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;

        minIncVersion = Version.V21;
        maxExcVersion = Version.V23;

        introducedInRelease = Version.V23;

        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // The queries go through EXECUTE IMMEDIATE, so the block compiles even where the OLS views
        // are absent and they are only resolved at run time. dba_ols_status is read only after
        // dba_registry shows an OLS row, and lbacsys.dba_sa_audit_options only when exactly one
        // enabled-status row is TRUE. A count other than 1 prints SUCCESS.
        String checkCode = engine.assemble("DECLARE",
                "       ols_count number;",
                "       ols_enabled number;",
                "       ols_exist number;",
                "BEGIN",
                "       EXECUTE IMMEDIATE 'SELECT COUNT(*) from sys.dba_registry WHERE comp_id = ''OLS''' INTO ols_exist;",
                "       IF ols_exist = 0 THEN",
                "           dbms_output.put_line('SUCCESS');",
                "       ELSE ",
                "           EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM dba_ols_status WHERE name = ''OLS_ENABLE_STATUS'' AND status = ''TRUE'' ' INTO ols_enabled;",
                "           IF ols_enabled = 1 THEN",
                "               EXECUTE IMMEDIATE 'SELECT COUNT(*) from lbacsys.dba_sa_audit_options' INTO ols_count;",
                "               IF ols_count > 0 THEN",
                "                   dbms_output.put_line('FAILED');",
                "               ELSE ",
                "                   dbms_output.put_line('SUCCESS');",
                "               END IF;",
                "           ELSE ",
                "               dbms_output.put_line('SUCCESS');",
                "           END IF;",
                "       END IF;",
                "END;",
                "/"
        );
        return Action.newPlSqlAction(checkCode);
    }

}
