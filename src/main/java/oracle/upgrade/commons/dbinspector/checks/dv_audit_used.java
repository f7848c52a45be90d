/*
 * Builds a PL/SQL block, returned as an action, that prints FAILURE when Database Vault is both
 * present and configured, and SUCCESS otherwise. Presence means exactly one DVSYS user row and
 * exactly one DV registry row. Configured means the DV_CONFIGURE_STATUS entry in the Database
 * Vault status view is TRUE.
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
        contact = "DEVFIVE",
        fixable = false,
        lastModified = "06/07/23")

/**
 * Checks whether Database Vault is installed and configured.
 */
public class dv_audit_used extends UpgradeCheck {

    public dv_audit_used(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        maxExcVersion = Version.V23;
        introducedInRelease = Version.V23;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // The queries go through EXECUTE IMMEDIATE, so they are parsed only at run time. The
        // status view is read only after both presence counts equal 1. Selecting from dual yields
        // 1 when the status is TRUE and 0 for any other status, so a non-TRUE status prints
        // SUCCESS.
        String plsqlDVEnabled = engine.assemble(
                "DECLARE",
                "  dvsys_exist number := 0;",
                "  dv_configured number := 0;",
                "  dv_installed number := 0;",
                "BEGIN",
                "  EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.user$ WHERE name = ''DVSYS''' INTO dvsys_exist;",
                "  EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.dba_registry WHERE comp_id = ''DV''' INTO dv_installed;",
                "  IF (dvsys_exist = 1 AND dv_installed = 1) THEN",
                "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.dual WHERE (SELECT status FROM sys.dba_dv_status WHERE name = ''DV_CONFIGURE_STATUS'') = ''TRUE''' INTO dv_configured;",

                "    IF (dv_configured = 1) THEN",
                "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "    ELSE",
                "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    END IF;",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  END IF;",
                "END;",
                "/"
        );
        return Action.newPlSqlAction(plsqlDVEnabled);
    }

}
