/*
 * Supplies per-stage abort time limits to the generic stage stopper, which receives the global
 * command queue at construction. Both overrides map the same stages to the same system parameters:
 * GRP, the two fixup stages sharing one timer, DBUPGRADE and POSTUPGRADE. A stage added to one
 * switch must therefore also be added to the other.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.util.Map;

import oracle.commons.config.CommonSettings;
import oracle.commonx.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UpgradeStageStopper extends StageStopper<UpgradeSysParameter, Stage>
{
    /**
     * Creates an instance of class UpgradeStageStopper
     *
     * @param settings
     * @param jobsReporter
     */
    public UpgradeStageStopper(CommonSettings<?, UpgradeSysParameter, ?> settings,
                               JobsReporter<Stage, ?, ?> jobsReporter)
    {
        super(settings, jobsReporter, AutoUpgradeMain.cmdQueue);
    }

    @Override
    protected void populateThresholds(Map<Stage, Integer> thresholds)
    {
        // Every Stage gets an entry. Stages without their own timer are stored as -1 rather than
        // left out.
        for (Stage stage : Stage.values())
        {
            int maxTime;
            switch (stage)
            {
                case GRP: maxTime = settings.sysIntParam(UpgradeSysParameter.DB_GRP_ABORT_TIMER); break;
                case PREFIXUPS:
                case POSTFIXUPS: maxTime = settings.sysIntParam(UpgradeSysParameter.DB_FIXUP_ABORT_TIMER); break;
                case DBUPGRADE: maxTime = settings.sysIntParam(UpgradeSysParameter.DB_UPGRADE_ABORT_TIMER); break;
                case POSTUPGRADE: maxTime = settings.sysIntParam(UpgradeSysParameter.DB_POST_UPGRADE_ABORT_TIMER); break;
                default: maxTime = -1; break;
            }
            thresholds.put(stage, maxTime);
        }
    }

    @Override
    protected String getSysIntParamName(Stage stage)
    {
        UpgradeSysParameter sysIntParam;

        switch (stage)
        {
            case GRP: sysIntParam = UpgradeSysParameter.DB_GRP_ABORT_TIMER; break;
            case PREFIXUPS:
            case POSTFIXUPS: sysIntParam = UpgradeSysParameter.DB_FIXUP_ABORT_TIMER; break;
            case DBUPGRADE: sysIntParam = UpgradeSysParameter.DB_UPGRADE_ABORT_TIMER; break;
            case POSTUPGRADE: sysIntParam = UpgradeSysParameter.DB_POST_UPGRADE_ABORT_TIMER; break;
            // Asking for the parameter name of a stage that has no abort timer is treated as a
            // programming error.
            default: throw new IllegalStateException();
        }
        return sysIntParam.getParameterName();

    }
}
