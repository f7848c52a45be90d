/*
 * Upgrade flavour of the Resume command. It hands the base class the shared jobs table, the
 * restore and abort queues and an UpgradeFlowController factory, and overrides its hooks for
 * restarted and new jobs. The ignore-errors and catctl options are parsed once from the command
 * text in the constructor. They are copied into the context of each job built by a restart or as a
 * new job. A job resumed after a restore gets its paths and directory tree set up, then its
 * dispatcher is scheduled at once and registered under its lower-cased SID.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.DispatcherChooser;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.jobManager.UpgradeFlowController;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Resumes a stopped upgrade job at the stage it stopped in; a restored job starts again as a new
 * job. "-ignore_errors=..." and "-catctl_options=-p N" are kept in the job's context for the
 * upgrade stage.
 */
public final class UpgradeResume extends Resume<UpgradeConfig, UpgradeJob> {

    /**
     * Supplies the deployment mode that picks the dispatcher and the settings used to add the
     * job's paths.
     */
    private final UpgradeSettings settings;
    private final String ignoreErrors;
    private final String catctlOptions;

    public UpgradeResume(final String cmd, final Map<String, AbstractJob> dispatchersTable, final ScheduledExecutorService scheduler,
                         final UpgradeSettings settings, final UpgLogger logger) {
        super(cmd, dispatchersTable, scheduler, settings, UpgradeFlowController::new, AutoUpgradeMain.jobsTable,
                AutoUpgradeMain.restoreQueue, AutoUpgradeMain.abortQueue, logger);
        this.settings = settings;
        // regexPattern comes from the base class, and find() looks for it anywhere in the text.
        // Group 3 holds the ignore-errors value and group 6 the catctl options. If there is no
        // match, or fewer than six groups, both fields stay null and no job gets either option.
        final Matcher matcher = regexPattern.matcher(cmd);
        final boolean matches = matcher.find() && matcher.groupCount() >= 6;
        this.ignoreErrors = matches ? matcher.group(3) : null;
        this.catctlOptions = matches ? matcher.group(6) : null;
    }

    @Override
    protected boolean isRestored(final UpgradeJob oldJob) {
        // A job counts as restored when its context holds a restored entry, whatever that entry's
        // value.
        return oldJob.getJobContext(ContextValues.restored).isPresent();
    }

    @Override
    protected AbstractJob getRestartedJobThread(final UpgradeConfig config, final UpgradeJob oldJob, final UpgLogger logger) {
        // The options go into the old job's context before the dispatcher is built from that job,
        // so the restarted run sees them.
        keepOptions(oldJob);
        return DispatcherChooser.getDispatcher(settings.getDepMode(), oldJob, config, logger);
    }

    /**
     * The new job keeps the database of the old one and starts from the beginning.
     */
    @Override
    protected UpgradeJob getNewJob(final UpgradeConfig config, final int newJobId, final UpgradeJob job) {
        // The new job takes the new id but keeps the old job's SID and bootstrap SID. Stage SETUP,
        // operation PREPARING and status FINISHED put it back at the beginning.
        final UpgradeJob newJob = UpgradeJob.newInstance(newJobId, job.getOracleSid(), job.getBootstrapSID());
        newJob.setStage(Stage.SETUP);
        newJob.setOperation(Operation.PREPARING);
        newJob.setStatus(Status.FINISHED);
        newJob.setMessage(lang.txt("JS_7"));
        keepOptions(newJob);
        return newJob;
    }

    @Override
    protected void resumeJobAfterRestore(final UpgLogger logger, final UpgradeJob job, final UpgradeConfig config) {
        // Order matters here: paths for this job id go into the config first, then the directory
        // tree is created from that config, and only then is the dispatcher built on it.
        JmUtils.addPaths(config, job.getJobId(), settings);
        JobManagerUtils.createDirTree(config);
        final AbstractJob jobThread = DispatcherChooser.getDispatcher(settings.getDepMode(), job, config,
                Utilities.createJobLogger(job, config));
        // With a delay of 0 the dispatcher runs as soon as the scheduler has a free thread. Its
        // future is kept on it, and it is registered under the lower-cased SID, the key Proceed
        // uses to look it up.
        jobThread.setFuture(scheduler.schedule(jobThread, 0, TimeUnit.SECONDS));
        dispatchersTable.put(job.getOracleSid().toLowerCase(), jobThread);
    }

    /**
     * Each option is added only when the command gave it, so an absent option adds nothing to the
     * context.
     */
    private void keepOptions(final UpgradeJob job) {
        if (ignoreErrors != null) {
            job.addJobContext(Constants.IGNORE_ERRTAG, ignoreErrors);
        }
        if (catctlOptions != null) {
            job.addJobContext("catctl_options", catctlOptions);
        }
    }
}
