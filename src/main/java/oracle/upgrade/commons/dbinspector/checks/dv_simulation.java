/*
 * Builds a postcheck, applied from V12201 upward with INFO severity, whose PL/SQL prints FAILURE
 * only when the DV component is loaded in the registry and its SIMULATION LOGS progress value
 * equals the exact message that the existing simulation logs were moved to
 * dvsys.old_simulation_log$. Every other case prints SUCCESS.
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
        contact      = "devcontact_c",
        fixable      = false,
        lastModified = "05/14/17")
public class dv_simulation extends UpgradeCheck {

    public dv_simulation(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible       = true;
        this.fixable             = false;
        this.minIncVersion       = Version.V12201;
        this.maxExcVersion       = Constants.NONE;
        this.introducedInRelease = Version.V18;
        this.stage               = Stage.POSTCHECKS;
        this.severity            = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException { 
        // The progress value is compared as an exact string, so any difference in wording leads to
        // SUCCESS. A null progress value makes the equality not true, so the ELSE branch runs as
        // well.
        String checkCode = engine.assemble(
        "DECLARE",
        "BEGIN",
        "    IF ((sys.dbms_registry.is_loaded('DV') IS NOT NULL) AND",
        "        (sys.dbms_registry.get_progress_value('DV', 'SIMULATION LOGS') =",
        "  'The existing simulation logs have been moved to dvsys.old_simulation_log$'))",
        "    THEN",
        "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "    ELSE",
        "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "    END IF;",
        "END;",
        "/"
        );
        return Action.newPlSqlAction(checkCode);
    }
}
