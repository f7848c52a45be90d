/*
 * Start command of the upgrade utility. It hands the base class an UpgradeJobsStarter built on the
 * scheduler and logger, and its start step only calls the base class's addJobs.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.kickoff.UpgradeJobsStarter;

/**
 * Starts the jobs of the upgrade utility.
 */
public class UpgradeStart extends Start {

    public UpgradeStart(final ScheduledExecutorService scheduler, final Map<String, AbstractJob> dispatchersTable,
                        final BlockingQueue<String> cmdQueue, final UpgLogger logger) {
        super(new UpgradeJobsStarter(scheduler, logger), dispatchersTable, cmdQueue, logger);
    }

    @Override
    protected void start() {
        addJobs();
    }
}
