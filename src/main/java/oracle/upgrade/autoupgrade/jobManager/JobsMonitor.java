package oracle.upgrade.autoupgrade.jobManager;

import java.util.Optional;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.MonitorType;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.jobManager.monitor.AbstractJobMonitor;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Holds the single job monitor instance of the program.
 */
public final class JobsMonitor {

    private static AbstractJobMonitor<?, ?> jobsMonitor = null;

    /**
     * Private constructor.
     */
    private JobsMonitor() {
    }

    /**
     * Create the single instance of {@code JobMonitor}, it must be called only once in the program.
     *
     */
    public static synchronized void setInstance() {
        // A second call fails unless reset has cleared the instance first.
        if (jobsMonitor != null) throw new IllegalStateException();
        CommonSettings<?, ?, ?> settings = Settings.getInstance();
        MonitorType monitorType = settings.getMonitorType();
        // The monitor type comes from the settings; if the boot options supply no monitor for it,
        // IllegalArgumentException carries the type name.
        jobsMonitor = (AbstractJobMonitor<?, ?>) BootSettings.getOptions().getJobMonitor(monitorType, settings).orElseThrow(() -> new IllegalArgumentException(monitorType.name()));
        UpgLogger logger = Settings.getInstance().getLogger();
        Language lang = Language.getInstance();
        logger.info(lang.entxt(
                "JM_INSTANCE",
                BootSettings.utilityName.get(),
                Utilities.getClassName(jobsMonitor.getClass())));
    }

    /**
     * Returns the job monitor, if it has been set.
     *
     * @return an optional monitor.
     */
    public static synchronized Optional<AbstractJobMonitor<?, ?>> getInstance() {
        return Optional.ofNullable(jobsMonitor);
    }



    /**
     * Gets the instance of the job monitor.
     *
     * @return the instance of the job monitor.
     * @throws IllegalStateException when the job monitor is not set.
     */
    public static synchronized AbstractJobMonitor<?, ?> getInstanceOrElse() {
        return getInstance().orElseThrow(IllegalStateException::new);
    }

    /**
     * Reset the instance of the job monitor.
     */
    public static void reset() {
        // After this, setInstance may be called again and getInstance returns an empty Optional.
        jobsMonitor = null;
    }

    /**
     * Checks whether a DGJob or Single job are considered to be finished successfully or not.
     *
     * @param job to examine.
     * @return true in case Job is done correctly. False in other case.
     */
    public static boolean checkForSuccessfulJob(CommonJob<?, ?, ?> job) {
        // A job with no end time is never counted as successful.
        if (job.getEndTime() == null) {
            return false;
        }

        // All three must hold: the job's stage equals the final stage reported by JobsReporter,
        // its status is FINISHED and its operation is STOPPED.
        return job.getStage() == JobsReporter.reporter.calculateFinalStage()
                && job.getStatus() == Status.FINISHED
                && job.getOperation() == Operation.STOPPED;
    }
}
