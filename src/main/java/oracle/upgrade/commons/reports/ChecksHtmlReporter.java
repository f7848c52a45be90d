/*
 * Builds an HTML page titled and headed with the database name and stage. Each container from
 * getSortedContainerNames gets a heading and a six-column table, with one row per check result in
 * checksList. The rule, finding and action texts go through the superclass's processResult. The
 * Fixup column shows the stage where the fix runs.
 */
package oracle.upgrade.commons.reports;

import java.util.List;
import java.util.Map;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;

/**
 * Report in HTML of the broken rules: a table for each container.
 */
class ChecksHtmlReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends Reporter<CONFIG, STAGE> {

    ChecksHtmlReporter(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        super(checksList, steadyData, uc, stage, logger);
        this.format = Format.HTML;
    }

    @Override
    public String generateReport() {
        StringBuilder sb = new StringBuilder("<html><head><title>").append(config.getDbName()).append(' ').append(stage)
            .append("</title></head><body><h1>").append(config.getDbName()).append(' ').append(stage).append("</h1>");
        for (String conName : getSortedContainerNames()) {
            sb.append("<h2>").append(conName).append("</h2><table border=\"1\"><tr><th>Check</th><th>Severity</th>")
                .append("<th>Rule</th><th>Finding</th><th>Action</th><th>Fixup</th></tr>");
            // Every container name listed must be a key of checksList; a null list here throws
            // NullPointerException.
            for (CheckResult<STAGE> result : checksList.get(conName)) {
                sb.append("<tr><td>").append(result.getCheckName().toUpperCase())
                    .append("</td><td>").append(result.getSeverity())
                    .append("</td><td>").append(processResult(result.getRule()))
                    .append("</td><td>").append(processResult(result.getBrokenRule()))
                    .append("</td><td>").append(processResult(result.getAction()))
                    .append("</td><td>").append(result.isFixable() ? result.getFixAtStage() : "N/A").append("</td></tr>");
            }
            sb.append("</table>");
        }
        return sb.append("</body></html>").toString();
    }
}
