/*
 * Chooses which report renders progress for a stage and delegates to it. The stage is cast to
 * EnumMapper and compared with the common PRECHECKS, PREFIXUPS, POSTCHECKS and POSTFIXUPS stages.
 * A match routes to FxChecks, which also receives the config. Any other stage goes to Generic. The
 * job, dbiUtils and logger are passed through unchanged.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.job;

import oracle.commons.boot.StageMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.EnumMapper;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.console.cmds.status.job.stage.FxChecks;
import oracle.upgrade.autoupgrade.console.cmds.status.job.stage.Generic;

/**
 * STAGE must be an enum that also implements StageMethods, and CONTEXT is the enum of keys the job
 * stores values under.
 */
public class StageProgressReport<STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>> implements IReport {
    private final CommonConfig uc;
    private final CommonJob<STAGE, CONTEXT, ?> job;
    private final UpgLogger logger;
    private final IDbiUtils<?, STAGE, CONTEXT, ?> dbiUtils;

    public StageProgressReport(CommonConfig uc, CommonJob<STAGE, CONTEXT, ?> job, IDbiUtils<?, STAGE, CONTEXT, ?> dbiUtils, UpgLogger logger) {
        this.uc = uc;
        this.job = job;
        this.logger = logger;
        this.dbiUtils = dbiUtils;
    }

    @Override
    public String report() {
        STAGE stage = job.getStage();
        // This requires the stage enum to also implement EnumMapper; otherwise the cast fails at
        // runtime with a ClassCastException.
        boolean isPreChecks = ((EnumMapper) stage).isSameAs(StageMapper.CommonStage.PRECHECKS);
        boolean isPreFixups = ((EnumMapper) stage).isSameAs(StageMapper.CommonStage.PREFIXUPS);
        boolean isPostChecks = ((EnumMapper) stage).isSameAs(StageMapper.CommonStage.POSTCHECKS);
        boolean isPostFixups = ((EnumMapper) stage).isSameAs(StageMapper.CommonStage.POSTFIXUPS);

        IReport iReport;
        if (isPreChecks || isPreFixups || isPostChecks || isPostFixups) {
            iReport = new FxChecks<>(uc, job, dbiUtils, logger);
        } else {
            iReport = new Generic<>(job, dbiUtils, logger);
        }

        return iReport.report();
    }
}
