package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.SQL100;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * For unplug-relocate patching, checks that redo is forced either for the whole CDB or for the PDB
 * being moved.
 */
@CheckInfo(contact = {"DEV_GOLF"}, fixable = false, lastModified = "09/30/24")
public class refresh_clone_force_logging extends UpgradeCheck {

    public refresh_clone_force_logging(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Version.V12201;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V12201;

        this.stage = Stage.PRECHECKS;
        this.runScope = RunScope.AUTOPATCH;
        this.severity = Severity.WARNING;
    }


    @Override
    public Action checkCode(String oh, String conName) throws CommonException {
        boolean perform = uc.getWorkOption() == WorkOption.unplugRelocate;
        if (!perform) return Action.newJavaResult("SUCCESS");

        // The root is never relocated, so it passes.
        boolean isContainerRoot = uc.isCdb() && uc.isContainerRoot(conName);
        if (isContainerRoot) return Action.newJavaResult("SUCCESS");

        String queryStr = "SELECT force_logging FROM v$database;";
        try {
            // v$database is read in the root, so force logging is checked for the whole database
            // first.
            String results = sql.simpleQuery("CDB$ROOT", queryStr);
            boolean passed = results.equalsIgnoreCase("YES");
            if (!passed) {

                // if the CDB was FORCE_LOGGING, we may not set the PDB to FORCE_LOGGING
                // so if the CDB is FORCE_LOGGING, we're all good
                // if the CDB isn't FORCE_LOGGING, then we'll have to be sure that
                // the PDB has FORCE_LOGGING enabled

                if (!uc.isCdb()) return Action.newJavaResult("FAILURE");

                // quotes in the container name are doubled so it stays a single SQL literal
                String safeConName = conName == null ? null : conName.replace("'", "''");
                // PDB_NAME is upper case in dba_pdbs, so the name is upper-cased to match a name
                // given in mixed case.
                String queryStr2 = "select FORCE_LOGGING from dba_pdbs where PDB_NAME=upper('"+safeConName+"');";
                String results2 = sql.simpleQuery("CDB$ROOT", queryStr2);
                boolean passed2 = results2.equalsIgnoreCase("YES");
                if (!passed2) return Action.newJavaResult("FAILURE");
            }
        } catch (SQLException err) {
            // SQL errors are wrapped so callers only have to handle the tool's own exception type.
            throw new SQL100(err);
        }
        return Action.newJavaResult("SUCCESS");
    }
}
