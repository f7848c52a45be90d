package oracle.upgrade.commons.reports;

import java.util.List;
import java.util.Map;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;

/**
 * Plain text reporter; it logs the start and end of the run but writes no content.
 */
public class TextReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends Reporter<CONFIG, STAGE> {
    private final Language lang = Language.getInstance();

    TextReporter(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        super(checksList, steadyData, uc, stage, logger);
        this.format = Format.TEXT;
    }

    @Override
    public String generateReport() {
        logger.info(lang.entxt("START"));

        // The results are walked through, but no text content is produced.
        for (String conName : this.checksList.keySet()) {
            for (CheckResult result : this.checksList.get(conName)) {
            }
        }

        logger.info(lang.entxt("END"));

        // The text report is always empty, so the file written is empty too.
        return "";
    }
}
