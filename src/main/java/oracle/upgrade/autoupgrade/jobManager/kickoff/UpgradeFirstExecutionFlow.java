package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.DispatcherChooser;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * First run of the upgrade utility: one job per configured database, each with its own log.
 */
public class UpgradeFirstExecutionFlow extends FirstExecutionFlow<UpgradeConfig, UpgradeJob> {

    private final UpgradeSettings settings;

    public UpgradeFirstExecutionFlow(final UpgradeSettings settings, final UpgLogger logger,
                                     final ScheduledExecutorService scheduler, final Map<String, AbstractJob> jobs) {
        super(settings, logger, scheduler, jobs);
        this.settings = settings;
    }

    @Override
    protected AbstractJob createJob(final UpgradeConfig config, final UpgradeJob currentJob) {
        // The job's log comes first: the job number is sent and the dispatcher made with it.
        final UpgLogger jobLogger = Utilities.createJobLogger(currentJob, config);
        UpgradeReExecutionFlow.sendJobNo(config, currentJob.getJobId(), jobLogger);
        return DispatcherChooser.getDispatcher(settings.getDepMode(), currentJob, config, jobLogger);
    }

    /**
     * The job starts in SETUP, prepared, and joins the jobs table.
     */
    @Override
    protected UpgradeJob createAddJob(final UpgradeConfig config, final int jobId) {
        // The SID serves also as bootstrap SID; the job is built the way a re-executed job is, so
        // both runs start alike.
        final UpgradeJob job = UpgradeReExecutionFlow.newPreparedJob(jobId, config.getSid(), config.getSid());
        job.pulse();
        // Added only once prepared, so a reader of the table never sees it unprepared.
        AutoUpgradeMain.jobsTable.put(jobId, job);
        return job;
    }

    @Override
    protected void addPaths(final UpgradeConfig config, final int jobId,
                            final CommonSettings<UpgradeConfig, ?, UpgradeJob> settings) {
        JmUtils.addPaths(config, jobId, settings);
    }

    /**
     * A job that clones its databases over a link starts at once: it clones, then keeps the clones
     * refreshed until its start time.
     */
    @Override
    protected long adjustDelayBasedOnRuntime(final TimeRecord jobDelay, final UpgradeConfig config) {
        // Any configured delay is dropped for such a job; all others keep the delay of their
        // record.
        return config.getWorkOption().isUnplugRelocate() ? 0 : jobDelay.getDelay();
    }
}
