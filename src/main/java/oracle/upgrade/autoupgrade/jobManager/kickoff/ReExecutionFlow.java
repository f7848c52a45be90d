/*
 * Resumes the jobs recorded from an earlier run when the tool is started again. It first sorts
 * each job in the jobs table. Jobs already at the restore stage and jobs that finished
 * successfully are left alone, jobs without a restored context are queued to resume unchanged, and
 * jobs with one are replaced by a new job with a fresh id and paths. The table is then updated,
 * the saved progress and status are read back, every queued job is handed to the subclass's
 * resumeJob, and the settings are saved.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;

public abstract class ReExecutionFlow<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        implements AbstractFlow
{

    protected final CommonSettings<CONFIG, ?, JOB> settings;
    private final Map<Integer, JOB> jobsTable;
    private final Map<String, AbstractJob> jobs;
    private final ScheduledExecutorService scheduler;
    private final CONTEXT restoredContext;
    private final STAGE restoreStage;

    protected final UpgLogger logger;
    protected final Language lang = Language.getInstance();

    /**
     * Jobs to hand to resumeJob, each with its configuration. It holds both unchanged old jobs and
     * new replacement jobs.
     */
    private final Map<JOB, CONFIG> jobsThatWillResume = new HashMap<>();
    /**
     * Replacement jobs by new id. Together with jobsMarkedForRemoval, these are applied to
     * jobsTable only after the analysis loop, so the table is not changed while it is being
     * iterated.
     */
    private final Map<Integer, JOB> jobsThatWillBeAdded = new HashMap<>();
    private final List<Integer> jobsMarkedForRemoval = new ArrayList<>();

    /**
     * Creates an instance of class ReExecutionFlow
     *
     * @param settings
     * @param jobsTable
     * @param logger
     * @param scheduler
     * @param jobs
     * @param restoredContext
     * @param restoreStage
     */
    public ReExecutionFlow(CommonSettings<CONFIG, ?, JOB> settings, Map<Integer, JOB> jobsTable, UpgLogger logger, ScheduledExecutorService scheduler, Map<String, AbstractJob> jobs, CONTEXT restoredContext, STAGE restoreStage)
    {
        this.settings = settings;
        this.jobsTable = jobsTable;
        this.logger = logger;
        this.scheduler = scheduler;
        this.jobs = jobs;
        this.restoredContext = restoredContext;
        this.restoreStage = restoreStage;
    }


    /**
     * Creates a new JOB based of an old one
     *
     * @param oldJob the old job
     * @param config the config entry
     * @param newJobId the new jobId
     * @return the new job
     */
    protected abstract JOB createJob(JOB oldJob, CONFIG config, int newJobId);

    /**
     * Adds the necessary paths for the execution of the job
     *
     * @param config
     * @param jobId
     * @param settings
     */
    protected abstract void addPaths(CONFIG config, int jobId, CommonSettings<?, ?, ?> settings);

    /**
     * Method to resume the job
     *
     * @param logger
     * @param pJob
     * @param config corresponding to the pJob
     * @param scheduler
     * @param jobs Map of jobs assigned
     *
     */
    protected abstract void resumeJob(UpgLogger logger, JOB pJob, CONFIG config, ScheduledExecutorService scheduler, Map<String, AbstractJob> jobs);

    @Override
    public void executeWorkFlow()
    {
        logger.info(lang.entxt("START"));
        analyzeJobsResumingAndRestored();
        // Runs after the analysis so the removals and additions gathered during the loop are
        // applied in one step, before any job is resumed.
        cleanUpJobsTableHistory();
        // the status of the earlier run goes on with the jobs
        new ProgressStatusRecovery(Paths.get(settings.getGlobalLogsDir(), Directory.STATUS_DIR.val()).toString(),
                logger).recoverStatus();
        resumeJobs();
        JobManagerUtils.saveSettings();
        logger.info(lang.entxt("END"));
    }

    private void analyzeJobsResumingAndRestored()
    {
        for (Map.Entry<Integer, JOB> e : jobsTable.entrySet())
        {
            JOB pJob = e.getValue();
            logger.info(lang.entxt("JM_20", pJob.getJobId()));
            CONFIG config = settings.findConfigFromSID(pJob.getOracleSid());
            // Compared by identity, which works because STAGE is an enum.
            if (pJob.getStage() == restoreStage)
            {
                // This job is already marked to be restored
                continue;
            }
            logger.info(lang.entxt("JM_21", pJob.getJobId()));
            // Successful jobs are neither resumed nor replaced, and they stay in the table.
            if (JobsMonitor.checkForSuccessfulJob(pJob))
            {
                logger.info(lang.entxt("JM_COUNTDOWN", pJob.getJobId()));
                continue;
            }
            logger.info(lang.entxt("JM_22", pJob.getJobId()));
            Optional<String> restoredOpc = pJob.getJobContext(restoredContext);
            logger.info(lang.entxt("JM_23", restoredOpc.isPresent()));
            if (!restoredOpc.isPresent())
            {
                logger.info(lang.entxt("JM_17", pJob.getJobId()));
                jobsThatWillResume.put(pJob, config);
                continue;
            }

            int newJobId = JobManagerUtils.calculateJobId();
            logger.info(lang.entxt("JM_24", newJobId));
            // The configuration's path map is cleared so the paths added next are those of the new
            // job id.
            config.clearPathMap();
            addPaths(config, newJobId, settings);
            logger.info(lang.entxt("JM_25", pJob.getJobId()));
            JOB restoredJob = createJob(pJob, config, newJobId);
            // The replacement job is set to start five seconds from now.
            restoredJob.setStartTime(LocalDateTime.now().plus(5, ChronoUnit.SECONDS));

            jobsThatWillResume.put(restoredJob, config);
            jobsThatWillBeAdded.put(newJobId, restoredJob);
            logger.info(lang.entxt("JM_18", pJob.getJobId(), newJobId));
            // The old job id is removed from the table later, in cleanUpJobsTableHistory.
            jobsMarkedForRemoval.add(pJob.getJobId());

        }
    }

    private void cleanUpJobsTableHistory()
    {
        logger.info(lang.entxt("JM_19", jobsMarkedForRemoval.toString()));
        jobsMarkedForRemoval.forEach(jobsTable::remove);
        jobsTable.putAll(jobsThatWillBeAdded);
    }

    private void resumeJobs()
    {
        for (Map.Entry<JOB, CONFIG> e : jobsThatWillResume.entrySet())
        {
            JOB pJob = e.getKey();
            CONFIG config = e.getValue();
            resumeJob(logger, pJob, config, scheduler, jobs);
        }
    }

}
