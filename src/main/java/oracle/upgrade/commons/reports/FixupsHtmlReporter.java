/*
 * Builds an HTML page titled with the database name and stage. Each container key of fixupsResult
 * gets a four-column table with one row per fixup result. Containers follow the multimap's key
 * order, not getSortedContainerNames. The Result column shows "Failed: " plus the error message
 * when the fixup hit a runtime error, else "Successful".
 */
package oracle.upgrade.commons.reports;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.FixupResult;

/**
 * Report in HTML of the fixups that ran: a table for each container.
 */
class FixupsHtmlReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends Reporter<CONFIG, STAGE> {

    FixupsHtmlReporter(Multimap<String, FixupResult> fixupsResult, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        // The superclass stores the multimap as fixupsResult, which generateReport reads.
        super(fixupsResult, steadyData, uc, stage, logger);
        this.format = Format.HTML;
    }

    @Override
    public String generateReport() {
        StringBuilder sb = new StringBuilder("<html><head><title>").append(config.getDbName()).append(' ').append(stage)
            .append("</title></head><body><h1>").append(config.getDbName()).append(' ').append(stage).append("</h1>");
        // Key order comes from the multimap itself, so containers are not sorted here.
        for (String conName : fixupsResult.keySet()) {
            sb.append("<h2>").append(conName).append("</h2><table border=\"1\"><tr><th>Fixup</th><th>Status</th>")
                .append("<th>Duration</th><th>Result</th></tr>");
            for (FixupResult result : fixupsResult.values(conName)) {
                sb.append("<tr><td>").append(result.getCheckName().toUpperCase())
                    .append("</td><td>").append(result.getStatus())
                    .append("</td><td>").append(result.getDuration())
                    .append("</td><td>").append(result.isRuntimeError() ? "Failed: " + result.getErrorMessage() : "Successful")
                    .append("</td></tr>");
            }
            sb.append("</table>");
        }
        return sb.append("</body></html>").toString();
    }
}
