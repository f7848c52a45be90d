package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;

/**
 * Assistant of the job monitor that watches the heartbeat of the running jobs: a job whose work
 * has given no sign of life for more heartbeats than allowed is reported once.
 *
 * @param <CONFIG>           the configuration type
 * @param <STAGE>            the stage enum
 * @param <JOB>              the job type
 * @param <SYSTEM_PARAMETER> the internal parameter type
 */
public abstract class MonAssistant<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, JOB extends CommonJob<STAGE, ?, JOB>,
        SYSTEM_PARAMETER extends CommonParameter> implements Runnable {

    protected final Language lang = Language.getInstance();
    protected final UpgLogger logger;
    protected final CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB> settings;
    protected final JobsReporter<STAGE, ?, JOB> jobsReporter;
    private final SYSTEM_PARAMETER heartbeatRetries;
    private final SYSTEM_PARAMETER heartbeatSleep;

    /**
     * Jobs reported silent and not heard of since.
     */
    private final Set<Integer> silentJobs = new HashSet<>();

    protected MonAssistant(final CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB> settings,
                           final Map<String, MonitorState<CONFIG, STAGE, JOB>> dbMonitorState,
                           final JobsReporter<STAGE, ?, JOB> jobsReporter,
                           final SYSTEM_PARAMETER heartbeatRetries,
                           final SYSTEM_PARAMETER heartbeatSleep) {
        this.settings = settings;
        this.logger = settings.getLogger();
        this.jobsReporter = jobsReporter;
        this.heartbeatRetries = heartbeatRetries;
        this.heartbeatSleep = heartbeatSleep;
    }

    @Override
    public void run() {
        // Cast before multiplying so the product is computed in long. E.g. 3 retries of 60 seconds
        // allow 180 seconds of silence.
        final long allowed = (long) settings.sysIntParam(heartbeatRetries) * settings.sysIntParam(heartbeatSleep);
        for (final JOB job : jobsReporter.getRunningJobs()) {
            // Whole seconds since the job's last update; a job silent for exactly the allowed time
            // is not reported.
            final long silence = job.getLastUpdate().until(LocalDateTime.now(), ChronoUnit.SECONDS);
            if (silence <= allowed) {
                // A job heard of again may be reported again when it next goes silent.
                silentJobs.remove(job.getJobId());
            }
            else if (silentJobs.add(job.getJobId())) {
                logger.warn(lang.entxt("JM_MX_SILENT_JOB", job.getJobId(), job.getOracleSid(), job.getStageName(), silence));
            }
        }
    }
}
