/*
 * Picks the status report to build for a parsed status command. For job and container requests,
 * getReporter reads a job id from the first regex group and looks it up in the global jobs table.
 * It returns a no-job report when the id is unknown. Otherwise it builds a general, config, job or
 * container report and wraps it in an Optional, which is empty for any other report type.
 */
package oracle.upgrade.autoupgrade.console.cmds.status;

import java.util.Optional;
import java.util.regex.Matcher;

import oracle.commonx.console.cmds.status.StatusReportType;
import oracle.commonx.console.cmds.status.container.NoJobReport;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.console.cmds.status.container.UpgradeJobContainer;
import oracle.upgrade.autoupgrade.console.cmds.status.job.UpgradeJobStatus;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class Status extends oracle.commonx.console.cmds.status.Status<UpgradeConfig,
        UpgradeJob,UpgradeSysParameter,UpgradeSettings> {
    public Status(final String cmd,UpgradeSettings settings) {
        super(cmd,settings);
    }

    @Override
    protected Optional<IReport>  getReporter(final StatusReportType type, final Matcher matcher) {
        // Only JOB and CONTAINER read group(1). parseInt throws NumberFormatException if that
        // group is not a decimal number. The -1 placeholder is never used for a lookup.
        final boolean hasJobId = type == StatusReportType.JOB || type == StatusReportType.CONTAINER;
        final int jobId = hasJobId ? Integer.parseInt(matcher.group(1)) : -1;

        final UpgradeJob job = hasJobId ? AutoUpgradeMain.jobsTable.get(jobId) : null;
        // An unknown id returns early, before the config lookup, so the user gets a report naming
        // the id instead of an exception.
        if (hasJobId && job == null) {
            return Optional.of(new NoJobReport(jobId));
        }

        final UpgradeConfig config = hasJobId
                ?  UpgradeUtilities.getUpgradeConfigFromJob(job).orElseThrow(IllegalArgumentException::new) : null;

        IReport report ;
        switch (type) {
            case GENERAL:
                report = new GeneralStatus(JobsReporter.getReporter(),settings,logger);
                break;

            case CONFIG:
                report = new ConfigStatus(settings,logger);
                break;

            case JOB:
                report = new UpgradeJobStatus(config,job ,logger);
                break;

            case CONTAINER:
                // group(2) is read only for CONTAINER and carries the container name passed to the
                // container report.
                report = new UpgradeJobContainer(config,job,matcher.group(2),logger);
                break;

            default:
                report = null;
                break;
        }

        return Optional.ofNullable(report);
    }
}
