/*
 * Recommend-level precheck that lists EVENT and _TRACE_EVENTS parameters set to non-default
 * values. A name is kept only if the engine does not treat it as obsolete and it is also found in
 * the parameter file used during upgrade. The result is the kept names joined by commas, or
 * SUCCESS when none qualify.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "contact01",
    fixable = false,
    lastModified = "01/07/19"
)
public class underscore_events extends UpgradeCheck {
    /**
     * Class to check if underscore events are set
     */
    public underscore_events(
        final ChecksEngine engine
    ) {
        super(engine);
        PDBCompatible = true;
        fixable              = false;
        minIncVersion        = Constants.NONE;
        maxExcVersion        = Constants.NONE;
        stage                = Stage.PRECHECKS;
        severity             = Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(
        String oh,
        String conName
    ) throws Exception {
        // Set once any name is appended. It guards the trailing-comma removal, which needs a
        // non-empty builder.
        boolean isCheckPresent = false;
        String query = engine.assemble(
            "SELECT name ",
            "FROM sys.v$parameter ",
            "WHERE UPPER(name) in ('EVENT', '_TRACE_EVENTS') AND",
            "      isdefault='FALSE';"
        );
        // only non-obsoleted parameters that are present in the parameter file
        // used during upgrade are reported.
        List<String> underscore_events = sql.quickSQL(conName, query);
        // default result
        String aux = "SUCCESS";
        // An empty query result skips the loop and keeps the default SUCCESS.
        if (underscore_events.size() > 0) {
            StringBuilder result = new StringBuilder();
            for(String parameter: underscore_events) {
                // Both filters must pass for a name to be reported; a name that fails either is
                // skipped.
                if (!engine.parameterIsObsoleted(parameter)) {
                    if (engine.getParamFromPFile(parameter, PFileScope.DURING_UPGRADE) != null) {
                        isCheckPresent = true;
                        result.append(parameter).append(",");
                    }
                }
            }
            if (isCheckPresent) {
                // Example: EVENT and _trace_events both kept builds "EVENT,_trace_events,", and
                // deleting the last character leaves "EVENT,_trace_events". Names appear as the
                // query returned them, because UPPER applies only to the filter.
                aux = result.deleteCharAt(result.length() -1).toString();
            } else {
                aux = "SUCCESS";
            }
        }
        return Action.newJavaResult(aux);
    }
}
