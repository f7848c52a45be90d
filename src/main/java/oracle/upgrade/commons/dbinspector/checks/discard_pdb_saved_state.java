/*
 * Warns when a container has saved PDB open states and, as its fixup, issues a DISCARD STATE
 * statement for that container. checkCode returns SUCCESS early unless all of these hold: the
 * source is a CDB, the work option plugs in before upgrade or converts a non-CDB to a PDB, the
 * target CDB is available, and the target cluster is a clusterware resource. Only then does it
 * query the saved-state view. A finding is reported by returning the container name instead of
 * SUCCESS. fixUpCode builds its statement from the container name it is given.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks for preserved PDB states and discards them as a fixup.
 */
@CheckInfo(
        contact = "DEVONE",
        fixable = true,
        lastModified = "05/18/25")
public class discard_pdb_saved_state extends UpgradeCheck {

    public discard_pdb_saved_state(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Version.V121;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
        runScope = RunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {

        // Saved PDB states belong to container databases, so a non-CDB source passes without any
        // query.
        if (!config.isCdb()) {
            return Action.newJavaResult("SUCCESS");
        }

        // Only relevant when plugging in before upgrade or converting a non-CDB to a PDB
        if (!uc.getWorkOption().pluginBeforeUpgrade() &&
                uc.getWorkOption() != WorkOption.noncdb2pdb) {
            return Action.newJavaResult("SUCCESS");
        }

        // When the target CDB is unavailable the check passes rather than failing.
        if (engine.targetCdbUnavailable()) {
            return Action.newJavaResult("SUCCESS");
        }

        // Check only if it's a RAC or Grid Infra setup
        if (!uc.getTargetCluster().isClusterwareResource()) {
            return Action.newJavaResult("SUCCESS");
        }

        List<String> tmp = sql.quickSQL(
                conName,
                "SELECT con_name, instance_name, state FROM sys.cdb_pdb_saved_states;"
        );

        // Any row at all counts as a finding; the selected columns are never inspected.
        if (tmp.size() > 0) {
            return Action.newJavaResult(conName);
        }
        return Action.newJavaResult("SUCCESS");

    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        // Only conName is concatenated into the statement, so the fixup discards state only for
        // the container it is called with.
        String checkCode = engine.assemble(
                "ALTER PLUGGABLE DATABASE " + conName + " DISCARD STATE;",
                "/"
        );
        return Action.newPlSqlAction(checkCode);
    }
}
