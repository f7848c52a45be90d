/*
 * Supplies the upgrade utility's first-run, restore and re-execution flows to the inherited
 * starter. Each flow is built when asked for, from the settings singleton and the starter's logger
 * and scheduler.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.concurrent.ScheduledExecutorService;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;

/**
 * Starts the jobs of the upgrade utility.
 */
public class UpgradeJobsStarter extends JobsStarter {

    public UpgradeJobsStarter(final ScheduledExecutorService scheduler, final UpgLogger logger) {
        super(scheduler, logger);
    }

    @Override
    protected AbstractFlow getFirstExecutionFlow() {
        return new UpgradeFirstExecutionFlow(UpgradeSettings.getInstance(), logger, scheduler, jobs);
    }

    @Override
    protected AbstractFlow getRestoreFlow() {
        return new UpgradeRestoreFlow(UpgradeSettings.getInstance(), logger, scheduler);
    }

    @Override
    protected AbstractFlow getReExecutionFlow() {
        // Passing the inherited jobs map lets the resumed jobs be registered where the starter
        // holds them.
        return new UpgradeReExecutionFlow(UpgradeSettings.getInstance(), logger, scheduler, jobs);
    }
}
