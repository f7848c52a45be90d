/*
 * Renders check results as plain text with one "[container]" line per container, in the order from
 * getSortedContainerNames. Under it, each check shows its upper-cased name and severity, then the
 * broken rule and the action rendered by processResult in TEXT mode.
 */
package oracle.upgrade.commons.reports;

import java.util.List;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;

/**
 * Plain text reporter: the broken rules of each container.
 */
public class TextReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends Reporter<CONFIG, STAGE> {
    private final Language lang = Language.getInstance();

    TextReporter(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        super(checksList, steadyData, uc, stage, logger);
        // TEXT makes processResult render tables as pipe-separated rows.
        this.format = Format.TEXT;
    }

    @Override
    public String generateReport() {
        logger.info(lang.entxt("START"));

        StringBuilder sb = new StringBuilder();
        for (String conName : getSortedContainerNames()) {
            sb.append("[container] ").append(conName).append(Constants.NEW_LINE);
            // Keys come from this map's own key set, and a container with an empty list still gets
            // its header line.
            for (CheckResult<STAGE> result : this.checksList.get(conName)) {
                // ", fixup at <stage>" is added only for fixable results, using getFixAtStage.
                sb.append("  [").append(result.getCheckName().toUpperCase()).append("] ").append(result.getSeverity())
                    .append(result.isFixable() ? ", fixup at " + result.getFixAtStage() : "").append(Constants.NEW_LINE)
                    .append("    ").append(processResult(result.getBrokenRule())).append(Constants.NEW_LINE)
                    .append("    ").append(processResult(result.getAction())).append(Constants.NEW_LINE);
            }
        }

        logger.info(lang.entxt("END"));

        return sb.toString();
    }
}
