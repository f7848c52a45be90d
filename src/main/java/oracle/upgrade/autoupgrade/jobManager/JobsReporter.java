package oracle.upgrade.autoupgrade.jobManager;

import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Holds the jobs reporter of the upgrade utility: its jobs go from SETUP to COMPLETED, and a
 * restored job carries the context "restored".
 */
public final class JobsReporter {

    private static oracle.commonx.jobManager.JobsReporter<Stage, ContextValues, UpgradeJob> reporter = null;

    private JobsReporter() {
    }

    /**
     * @return the reporter of the jobs table, made at the first call, once the settings are made
     */
    public static synchronized oracle.commonx.jobManager.JobsReporter<Stage, ContextValues, UpgradeJob> getReporter() {
        // Synchronized so concurrent first calls make one reporter. The jobs table and restore
        // queue are read at the first call, so they must be set before it.
        if (reporter == null) {
            reporter = new oracle.commonx.jobManager.JobsReporter<>(UpgradeSettings.getInstance(), AutoUpgradeMain.jobsTable,
                    AutoUpgradeMain.restoreQueue, Stage.SETUP, Stage.COMPLETED, ContextValues.restored);
        }
        return reporter;
    }
}
