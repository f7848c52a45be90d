package oracle.upgrade.autoupgrade.jobManager.monitor;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.BlockingQueue;

import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.jobManager.monitor.DeployTypeMon;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.jobManager.aloop.MonAssistant;
import oracle.upgrade.autoupgrade.jobManager.aloop.RemoteUpgMonitor;
import oracle.upgrade.autoupgrade.jobManager.aloop.StatePublisher;
import oracle.upgrade.autoupgrade.jobManager.aloop.UpgradeMonAssistant;
import oracle.upgrade.autoupgrade.jobManager.aloop.UpgradeStageStopper;
import oracle.upgrade.autoupgrade.upgStat.StatOrchestrator;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.messaging.MessageBroker;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Job monitor controls what is called in what order for upgrades.
 *
 */
public class DeployTypeMonUpgrade extends
                                  DeployTypeMon<UpgradeConfig, Stage, UpgradeJob, UpgradeSysParameter> {

    private final StatePublisher publisher;

    public DeployTypeMonUpgrade(JobsReporter<Stage, ?, UpgradeJob> reporter,
                                UpgradeSettings settings,
                                BlockingQueue<String> cmdQueue,
                                Map<Integer, UpgradeJob> jobsTable,
                                Stage restoreStage) {
        // The heartbeat retry and sleep parameters passed here are handed back to
        // getMonitorAssistant to build the upgrade assistant.
        super(reporter,
              settings,
              cmdQueue,
              jobsTable,
              restoreStage,
              UpgradeSysParameter.HEARTBEAT_HEARTBEAT_RETRIES,
              UpgradeSysParameter.HEARTBEAT_HEARTBEAT_SLEEP, false);

        //Add assistant for handling stopping jobs that are still up/running.
        eventLoop.addLast(new UpgradeStageStopper(settings, jobsReporter));
        
        // A remote monitor is needed as soon as any one configured database is a distributed
        // upgrade.
        boolean remoteUpgMon = settings.getConfigEntries().stream()
                                       .anyMatch(UpgradeUtilities::isDistributedUpgrade);
        
        // Followers never watch remote jobs; only the main side does, so one upgrade is not
        // watched twice.
        if (remoteUpgMon && !settings.isFollower()){
            //Monitor remote upgrade-jobs
            this.eventLoop.addLast(new RemoteUpgMonitor(settings, jobsTable));
        }

        // Only a follower publishes state, and it reads the global jobs table from AutoUpgradeMain
        // rather than the jobsTable argument.
        if (settings.isFollower()) {
            publisher = new StatePublisher(settings, AutoUpgradeMain.jobsTable);
            eventLoop.addLast(publisher);
        } else {
            // Stays null off follower; publishLastState checks isFollower before using it.
            publisher = null;
        }

        // The loop starts only after every assistant is added, so none is missed on the first
        // pass.
        this.eventLoop.start();
    }

    @Override
    protected MonAssistant<UpgradeConfig, Stage, UpgradeJob, UpgradeSysParameter> getMonitorAssistant(UpgradeSysParameter heartbeatRetries,
                                                                                                     UpgradeSysParameter heartbeatSleep) {
        // should get the upgrade monitor assistant (differs from restore and other monitor-assistants)
        return new UpgradeMonAssistant(this.settings, this.dbMonitorState, this.jobsReporter,
                                       heartbeatRetries, heartbeatSleep);
    }

    @Override
    /**
     * get changes to jobs and find what is still running.
     */
    @SuppressWarnings("unchecked")
    public void update(Observable observable, Object arg) {
        
        // Updates from other observables, and backbone updates that carry a progress event, are
        // ignored here; progress events go through ProgressMonitor instead.
        if (observable instanceof CommonBackBone) {
            CommonBackBone<?, ?, ?> update = (CommonBackBone<?, ?, ?>)observable;
            if (update.progress.getProgressEvent() == null) {
                this.doReporting();
                UpgradeJob job = this.getJob(observable, arg);
                // Stats are gathered only on the main side, never on a follower.
                if (!settings.isFollower()) {
                    StatOrchestrator.getInstance().enqueueJobUpdate(job);
                }
                // Checks run after reporting and stats queueing, so they see the job's latest
                // reported state.
                this.doJobChecks(job);
                return;
            }
        }
    }

    /**
     * Return a upgrade-job based on the input observable and input-argument.
     * Throws an IllegalArgumentException-error if unable to do so.
     *
     * @param observable The observable which will be the source of the
     * upgrade-job.
     * @param arg The argument, which may be used for upgrade-job.
     * @return Upgrade-job based on the input-parameters.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected UpgradeJob getJob(Observable observable, Object arg) {
        UpgradeJob job;

        if (observable instanceof CommonBackBone) {
            CommonBackBone<?, ?, ?> update = (CommonBackBone<?, ?, ?>)observable;
            job = (UpgradeJob)update.getJob();
        } else if (observable instanceof MessageBroker) {
            //message broker passes the job in arg.
            job = (UpgradeJob)arg;
        } else {
            // Any observable other than a backbone or message broker is rejected rather than
            // yielding a null job.
            logger.info(lang.entxt("JMX_15"));
            throw new IllegalArgumentException("Unknown Observable " + observable);
        }

        return job;
    }

    /**
     * Publishes the last state and stops background jobs.
     */
    @Override
    public void stopBackgroundJobs() {
        // The last state is saved before the base class stops background jobs, so the publisher
        // still holds current job data.
        this.publishLastState();
        super.stopBackgroundJobs();
        // Stats are stopped last, after the job monitors have stopped.
        StatOrchestrator.getInstance().stopNow();
    }

    /**
     * Publishes what is now known to main-user when running as follower.
     */
    private void publishLastState() {
        logger.info(this.lang.entxt("START"));

        if (!this.settings.isFollower()) {
            //NOP when not on follower.
            return;
        }

        this.publisher.save();

        logger.info(this.lang.entxt("END"));
    }
}
