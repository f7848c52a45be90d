/*
 * Builds a plain-text checklist from cfgChecksList. It writes a dbname header, then for each
 * container in the order getSortedContainerNames gives, a bracketed header and one block of
 * name/value entries per check result. Each check block ends with a dashed rule. Every entry goes
 * through entry, which pads the bracketed name to a fixed column so the values line up.
 */
package oracle.upgrade.commons.reports;

import java.util.List;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;

/**
 * The checklist: for each container, each broken check and whether its fixup runs. The user can
 * change the runfix values and hand the file to a fixups run.
 */
class CfgReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends Reporter<CONFIG, STAGE> {

    private static final String LINE = "==========================================";
    /** All the check results, the forced ones too. */
    private final Map<String, List<CheckResult<STAGE>>> cfgChecksList;

    /**
     * Two maps arrive: checksList goes to the superclass, but generateReport reads cfgChecksList,
     * so every name getSortedContainerNames returns must also be a key here.
     */
    CfgReporter(Map<String, List<CheckResult<STAGE>>> cfgChecksList, Map<String, List<CheckResult<STAGE>>> checksList,
                CONFIG uc, STAGE stage, SteadyData<CONFIG, STAGE> steadyData, UpgLogger logger) {
        super(checksList, steadyData, uc, stage, logger);
        this.cfgChecksList = cfgChecksList;
        this.format = Format.CFG;
    }

    @Override
    public String generateReport() {
        StringBuilder sb = new StringBuilder();
        entry(sb, "dbname", "[" + config.getDbName() + "]");
        sb.append(LINE).append(Constants.NEW_LINE);
        for (String conName : getSortedContainerNames()) {
            entry(sb, "container", "[" + conName + "]");
            sb.append(LINE).append(Constants.NEW_LINE);
            // A container name missing from cfgChecksList makes get return null, and the loop then
            // throws NullPointerException.
            for (CheckResult<STAGE> result : cfgChecksList.get(conName)) {
                entry(sb, "checkname", result.getCheckName().toUpperCase());
                entry(sb, "stage", String.valueOf(result.getStage()));
                entry(sb, "fixup_available", result.isFixable() ? "YES" : "NO");
                // The runfix entry copies fixability: YES when fixable, otherwise N/A. It never
                // starts as NO, unlike fixup_available.
                entry(sb, "runfix", result.isFixable() ? "YES" : "N/A");
                entry(sb, "severity", String.valueOf(result.getSeverity()));
                sb.append("------------------------------------------").append(Constants.NEW_LINE);
            }
        }
        return sb.toString();
    }

    private static void entry(StringBuilder sb, String name, String value) {
        // %-21s left-aligns the bracketed name in 21 characters so each value starts in one
        // column. For example, "[checkname]" has 11 characters and gets 10 spaces. A name of 21 or
        // more characters is not cut, so its value follows with no gap.
        sb.append(String.format("%-21s%s", "[" + name + "]", value)).append(Constants.NEW_LINE);
    }
}
