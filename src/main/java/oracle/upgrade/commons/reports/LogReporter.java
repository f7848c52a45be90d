package oracle.upgrade.commons.reports;

import java.util.List;
import java.util.Map;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;

/**
 * Log of the checks after the upgrade: the text report with its tables laid out for a log.
 */
class LogReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends TextReporter<CONFIG, STAGE> {

    LogReporter(Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage, UpgLogger logger) {
        super(checksList, steadyData, uc, stage, logger);
        // Only the format differs from the text reporter. The report itself is built by
        // TextReporter.
        this.format = Format.LOG;
    }
}
