package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Assistant of the job monitor that stops a job which stays in a stage longer than the stage's
 * timer allows (in minutes; stages with a timer of 0 or less are never stopped). The stop goes as a
 * command to the command queue, once per job and stage.
 *
 * @param <SYSTEM_PARAMETER> the internal parameter type
 * @param <STAGE>            the stage enum
 */
public abstract class StageStopper<SYSTEM_PARAMETER extends CommonParameter, STAGE extends Enum<STAGE>> implements Runnable {

    protected final Language lang = Language.getInstance();
    protected final CommonSettings<?, SYSTEM_PARAMETER, ?> settings;
    protected final JobsReporter<STAGE, ?, ?> jobsReporter;
    protected final UpgLogger logger;
    private final BlockingQueue<String> cmdQueue;
    private final Map<STAGE, Integer> thresholds = new HashMap<>();

    /**
     * Per job, the stage it was last seen in and since when; the end of time once its stop was
     * queued.
     */
    private final Map<Integer, Map.Entry<STAGE, LocalDateTime>> seen = new HashMap<>();

    protected StageStopper(final CommonSettings<?, SYSTEM_PARAMETER, ?> settings,
                           final JobsReporter<STAGE, ?, ?> jobsReporter,
                           final BlockingQueue<String> cmdQueue) {
        this.settings = settings;
        this.jobsReporter = jobsReporter;
        this.cmdQueue = cmdQueue;
        this.logger = settings.getLogger();
    }

    /**
     * Puts the timer of each stage, -1 for none.
     */
    protected abstract void populateThresholds(Map<STAGE, Integer> thresholds);

    /**
     * @return the name of the parameter that holds the timer of a stage with a timer
     */
    protected abstract String getSysIntParamName(STAGE stage);

    @Override
    public void run() {
        // Filled at the first round; a subclass that puts nothing is asked again each round.
        if (thresholds.isEmpty()) {
            populateThresholds(thresholds);
        }
        for (final CommonJob<STAGE, ?, ?> job : jobsReporter.getRunningJobs()) {
            final STAGE stage = job.getStage();
            final Map.Entry<STAGE, LocalDateTime> entry = seen.get(job.getJobId());
            // A job first seen, or seen in another stage, only starts its timer here. The timer
            // counts from when this assistant first sees the job in the stage, so the job cannot
            // be stopped in that round.
            if (entry == null || entry.getKey() != stage) {
                seen.put(job.getJobId(), Map.entry(stage, LocalDateTime.now()));
            }
            else if (overdue(stage, entry.getValue())) {
                stop(job, stage);
            }
        }
    }

    private boolean overdue(final STAGE stage, final LocalDateTime since) {
        final int minutes = thresholds.getOrDefault(stage, -1);
        // Whole minutes, truncated: with a timer of 30 and a stage seen at 10:00:00, 10:29:59
        // gives 29 and 10:30:00 gives 30, which stops the job.
        return minutes > 0 && since.until(LocalDateTime.now(), ChronoUnit.MINUTES) >= minutes;
    }

    private void stop(final CommonJob<STAGE, ?, ?> job, final STAGE stage) {
        logger.warn(lang.entxt("SST_STAGE_TIMEOUT", job.getJobId(), stage.name(), thresholds.get(stage), getSysIntParamName(stage)));
        // Marked before queuing: the end of time is never passed, so the job is queued once for
        // this stage, and a new stage gives it a new timer.
        seen.put(job.getJobId(), Map.entry(stage, LocalDateTime.MAX));
        try {
            cmdQueue.put("stop -job " + job.getJobId());
        }
        catch (InterruptedException e) {
            // Keeps the interrupt for the loop's thread, which shutdownNow uses to end a round.
            Thread.currentThread().interrupt();
        }
    }
}
