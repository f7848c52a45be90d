/*
 * ERROR precheck that requires use_large_pages to be ONLY or AUTO_ONLY on Exadata. checkCode first
 * reads the during-upgrade and after-upgrade pfiles held by the engine and passes immediately when
 * both already carry an accepted value. Otherwise it returns a PL/SQL block that inspects the live
 * instance. fixUpCode writes ONLY into both pfiles, so a later checkCode passes on the pfile test
 * alone without querying the database.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.io.pfile.PFileManager;
import oracle.commonx.io.pfile.PFileEntry;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact      = "devcontact_h",
        fixable      = true,
        lastModified = "02/25/22")
public class exadata_use_large_pages extends UpgradeCheck {

    /**
     * The name and both accepted values are compared case-insensitively against pfile entries;
     * ONLY is also the value the fix writes.
     */
    private static final String useLargePagesParamName = "use_large_pages";
    private static final String paramValueOnly = "ONLY";
    private static final String paramValueAutoOnly = "AUTO_ONLY";
    
    public exadata_use_large_pages(ChecksEngine engine) {
        super(engine);
        this.fixable = true;
        this.introducedInRelease = Version.V19;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName)throws Exception 
    {
        // If the use_large_pages parameter is already set to "ONLY" or "AUTO_ONLY" 
        // in both during and after upgrade pfiles then the check will pass
        PFileManager during = engine.getPfDuringUpgPFile();
        PFileManager after = engine.getPfAfterUpgPFile();
        boolean useLargePagesCorrectlySetDuringUpgrade = useLargePagesCorrectlySetInPfile(during);
        boolean useLargePagesCorrectlySetAfterUpgrade = useLargePagesCorrectlySetInPfile(after);
        // Both pfiles must pass. For example, ONLY in the during-upgrade pfile with the parameter
        // absent after upgrade still falls through to the database query.
        if (useLargePagesCorrectlySetDuringUpgrade && useLargePagesCorrectlySetAfterUpgrade) {
            return Action.newJavaResult("SUCCESS");
        }

        // If DB is running on Exadata, and
        // use_large_pages parameter is not set to ONLY or AUTO_ONLY then the target version could fail to start.
        String checkCode = engine.assemble(
        "DECLARE",
        "  cell_state_count NUMBER := 0;",
        "  use_large_pages VARCHAR2(4000) := '';",
        "BEGIN",
        "  --",
        "  --cell_state_count is greater than 0 if DB is on Exadata",
        "  --",
        "  SELECT COUNT(*) INTO cell_state_count FROM (select distinct cell_name from sys.gv$cell_state);",
        "  SELECT value INTO use_large_pages FROM sys.v$parameter WHERE name = 'use_large_pages';",
        "  --",
        "  --If DB is on Exadata and use_large_pages parameter value is",
        "  --set to a value that is not 'ONLY' or 'AUTO_ONLY', fail the check (output current value of use_large_pages parameter",
        "  --and target version that could fail to start)",
        "  --",
        "  IF cell_state_count > 0 AND use_large_pages NOT IN ('AUTO_ONLY','ONLY') THEN",
        "    DBMS_OUTPUT.PUT_LINE(use_large_pages || '#' || 'C_ORACLE_VERSION_REPORT');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  END IF;",
        "END;",
        "/"
        );
        // The block counts distinct cell names in gv$cell_state, which is positive only when
        // Exadata cells are visible. With a count of 0 it prints SUCCESS whatever the parameter
        // is. On failure it prints the live value joined by '#' to the report token, for example
        // TRUE#C_ORACLE_VERSION_REPORT.
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        // Both scopes are updated because checkCode's shortcut requires an accepted value in each
        // pfile. UPDATE_OR_ADD lets the call apply whether or not the entry already exists.
        if (run) {
            engine.fixUpPfile(useLargePagesParamName, paramValueOnly, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
            engine.fixUpPfile(useLargePagesParamName, paramValueOnly, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
        }
        // When run is false nothing is written, and the same empty Java fix action is returned.
        return Action.newJavaFix();
    }

    // Validate use_large_pages value in the given pFileManager object
    private boolean useLargePagesCorrectlySetInPfile(PFileManager pFileManager) throws SQLException {
        // The loop keeps scanning after a matching name with a wrong value, so if the parameter
        // appears more than once, any occurrence set to ONLY or AUTO_ONLY (in any case, for
        // example auto_only) returns true. A pfile without the parameter returns false.
        for(PFileEntry param : pFileManager.getParamEntriesInPFile()) {
            if(param.getParamName().equalsIgnoreCase(useLargePagesParamName)) {
                String paramValue = param.getParamValue();
                if (paramValue.equalsIgnoreCase(paramValueOnly) || paramValue.equalsIgnoreCase(paramValueAutoOnly)) {
                    return true;
                }
            }
        }
        return false;
    }

}
