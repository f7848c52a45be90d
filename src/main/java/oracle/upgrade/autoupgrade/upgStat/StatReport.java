/*
 * Writes the job's statistics to its log: first a heading with its id and SID, then one line per
 * stage or status change that StatOrchestrator recorded, oldest first.
 */
package oracle.upgrade.autoupgrade.upgStat;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Reports the upgrade statistics collected for a job into its log.
 */
public class StatReport {

    private final Language lang = Language.getInstance();
    private final UpgradeJob job;
    private final UpgLogger logger;

    public StatReport(final UpgradeJob job, final UpgLogger logger) {
        this.job = job;
        this.logger = logger;
    }

    public void createReports() {
        logger.info(lang.entxt("UPGSTAT_REPORT", job.getJobId(), job.getOracleSid()));
        // getTimeline returns a copy, so changes recorded meanwhile cannot disturb this loop. A
        // job with nothing recorded gets only the heading.
        for (String change : StatOrchestrator.getInstance().getTimeline(job.getJobId())) {
            logger.info(change);
        }
    }
}
