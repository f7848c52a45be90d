package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Class to check if restore points exist for the container in an unplug/plug
 * run when the source and target compatible values differ.
 */
@CheckInfo (
    contact              = "contact07",
    fixable              = false,
    lastModified         = "09/23/21"
)
public class unplug_plug_grp_exist extends UpgradeCheck {
    /**
     * Class to check if dangling or unassociated guaranteed restore exist
     * @param engine engine object
     */
    public unplug_plug_grp_exist(
        final ChecksEngine engine
    )
    {
        super(engine);
        PDBCompatible        = true;
        fixable              = false;
        minIncVersion        = Version.V122;
        maxExcVersion        = Constants.NONE;
        stage                = Stage.PRECHECKS;
        severity             = Severity.ERROR;
        // runScope restricts this check to AUTOPATCH runs.
        runScope             = RunScope.AUTOPATCH;
    }

    /**
     *
     * @param oh oracle home
     * @param conName container name.
     * @return Action object with result of the execution.
     * @throws SQLException when the sql execution fails.
     */
    @Override
    public Action checkCode(
        String oh,
        String conName
    ) throws SQLException
    {
        // Outside an unplug/plug run, the check always passes without querying anything.
        if (uc.getWorkOption() == WorkOption.unplugPlug) {
            String selectCompatible = "SELECT value FROM sys.v$parameter WHERE name = 'compatible';";
            // the check cannot run when the target CDB is not accessible
            if (engine.targetCdbUnavailable()) {
                return Action.newJavaResult("SUCCESS");
            }
            ExecuteSql sqlTarget = ExecuteSql.execFromTarget(logger, uc);
            List<String> tgtCompatible = sqlTarget.quickSQL(selectCompatible);
            List<String> srcCompatible = sql.quickSQL(selectCompatible);
            String source = srcCompatible.get(0);
            String target = tgtCompatible.get(0);
            // same compatible on both sides: nothing to report
            if (source.equals(target)) {
                return Action.newJavaResult("SUCCESS");
            }
            // Single quotes are doubled so the container name stays inside the SQL literal.
            // valueOf turns a null name into "null".
            String quotedConName = String.valueOf(conName).replace("'", "''");
            List<String> grpRows = sql.quickSQL(conName, "SELECT name FROM sys.v$restore_point WHERE con_id IN (SELECT con_id FROM sys.v$containers WHERE name = '" + quotedConName + "');");
            if (grpRows.size() > 0) {
                // Restore point names are reported comma-separated, for example "GRP1, GRP2".
                String grpNamesFormatted = grpRows.stream().collect(Collectors.joining(", "));
                return Action.newJavaResult(grpNamesFormatted);
            }
            return Action.newJavaResult("SUCCESS");
        } else {
            return Action.newJavaResult("SUCCESS");
        }
    }


}
