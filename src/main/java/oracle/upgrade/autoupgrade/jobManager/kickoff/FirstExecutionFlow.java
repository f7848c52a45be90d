/*
 * Schedules one job per configuration entry on the first run of the tool. Each entry gets a fresh
 * job id, its paths and job record through subclass hooks, its directory tree, and a start delay.
 * The job built by the subclass is then put on the scheduler and recorded under its lowercased SID
 * in the shared jobs map. Entries whose start time is NOW are staggered by a gap that grows per
 * entry, while explicit start times are an absolute timestamp or a relative expression resolved in
 * minutes from now. After all entries, a monitor checkpoint is taken if a monitor exists, and the
 * settings are saved.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.config.CommonSettings;
import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.jobManager.monitor.AbstractJobMonitor;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;

public abstract class FirstExecutionFlow<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>>
        implements AbstractFlow
{
    private final CommonSettings<CONFIG, ?, JOB> settings;
    private final Map<String, AbstractJob> jobs;
    private final ScheduledExecutorService scheduler;
    private final UpgLogger logger;

    private final Language lang = Language.getInstance();
    /**
     * Seconds between consecutive NOW jobs: 60 in deploy mode, 2 otherwise.
     */
    private final long timeDistance;

    /**
     * Delay given to the most recent NOW job. Starting at minus the gap makes the first NOW job
     * get 0, so in deploy mode three NOW entries get 0, 60 and 120 seconds.
     */
    private long globalDelay;

    /**
     * Creates an instance of class FirstExecutionFlow
     *
     * @param settings
     * @param logger
     * @param scheduler
     * @param jobs
     */
    protected FirstExecutionFlow(CommonSettings<CONFIG, ?, JOB> settings, UpgLogger logger, ScheduledExecutorService scheduler, Map<String, AbstractJob> jobs)
    {
        this.settings = settings;
        this.logger = logger;
        this.scheduler = scheduler;
        this.jobs = jobs;
        // Must be set before globalDelay, because the starting delay is derived from it.
        this.timeDistance = calculateTimeDistance();
        this.globalDelay = -1 * timeDistance;
    }
    
    /**
     * Create an AbstractJob object to be pushed into the queue.
     * 
     * @param config
     * @param currentJob
     * @return 
     */
    protected abstract AbstractJob createJob(CONFIG config, JOB currentJob);
    
    /**
     * Create a new job and add it to the job manager tables
     * 
     * @param config
     * @param jobId
     * @return 
     */
    protected abstract JOB createAddJob(CONFIG config, int jobId );
    
    /**
     * Create the paths required for the administration and job execution.
     * 
     * @param config
     * @param jobId
     * @param settings 
     */
    protected abstract void addPaths(CONFIG config, int jobId, CommonSettings<CONFIG, ?, JOB> settings);
    
    /**
     * Returns the delay in seconds to use when scheduling the job.
     */
    protected abstract long adjustDelayBasedOnRuntime(TimeRecord jobDelay, CONFIG config);    

    @Override
    public void executeWorkFlow()
    {
        for (CONFIG config : settings.getConfigEntries())
        {
            try
            {
                // Any failure stops the whole loop. The error is logged and rethrown as
                // IllegalStateException, so later entries are not scheduled and no checkpoint or
                // save happens.
                processEntry(config);
            }
            catch (Exception e)
            {
                logger.error(lang.entxt("JS_6"), e);
                throw new IllegalStateException(lang.txt("JS_32"), e);
            }
        }

        JobsMonitor.getInstance().ifPresent(AbstractJobMonitor::createCheckPoint);

        logger.info(lang.entxt("JS_5"));

        JobManagerUtils.saveSettings();
    }

    private long calculateTimeDistance()
    {
        if (settings.getDepMode().isDeploy())
        {
            return 60;
        }
        else
        {
            return 2;
        }
    }

    private TimeRecord calculateJobInitialDelay(CONFIG config, int jobId)
    {
        // NOW is matched case-insensitively and advances the shared delay by one gap before it is
        // used.
        if (config.getStartTime().equalsIgnoreCase("NOW"))
        {
            globalDelay += timeDistance;
            return TimeRecord.newInstance(globalDelay, LocalDateTime.now());
        }

        LocalDateTime nowTime = LocalDateTime.now();
        try
        {
            LocalDateTime targetTime = calculateJobTime(config);
            // A target time in the past gives negative seconds, which are clamped to a delay of 0.
            // The TimeRecord still carries the target time, not the current time.
            long seconds = nowTime.until(targetTime, ChronoUnit.SECONDS);
            logger.infoBoth("JS_2", settings.getDepMode().userDeployMode().name(), config.getSid(), config.getStartTime(), nowTime, seconds);
            long delay = seconds > 0 ? seconds : 0;

            return TimeRecord.newInstance(delay, targetTime);
        }
        catch (Exception e)
        {
            logger.warnBoth("JS_3", jobId, config.getSid(), config.getStartTime(), nowTime);
            // A start time that cannot be parsed falls back to the current shared delay without
            // advancing it, with the current time as the start.
            return TimeRecord.newInstance(globalDelay, LocalDateTime.now());
        }
    }

    private void processEntry(CONFIG config)
    {
        logger.info(lang.entxt("JS_20", config.getSid()));

        // The id is fetched first because paths, the job record and scheduling all use it. Paths
        // are added before the job record is created and before the directory tree is built.
        int jobId = JobManagerUtils.calculateJobId();
        addPaths(config, jobId, settings);
        JOB currentJob = createAddJob(config, jobId);
        JobManagerUtils.createDirTree(config);

        TimeRecord record = calculateJobInitialDelay(config, jobId);

        scheduleJob(currentJob, record, config);
    }

    void scheduleJob(JOB currentJob, TimeRecord record, CONFIG config)
    {
        // The subclass may change the delay actually used for scheduling, but the start time and
        // details shown on the job keep the time from the record.
        long activeDelay = adjustDelayBasedOnRuntime(record, config);

        currentJob.setStartTime(record.getDateTime());
        currentJob.setDetails(lang.txt("JS_4", record.getDateTime()));
        AbstractJob job = createJob(config, currentJob);
        ScheduledFuture<?> future = scheduler.schedule(job, activeDelay, TimeUnit.SECONDS);
        // The future is attached after scheduling so the job holds a handle to its own scheduled
        // run.
        job.setFuture(future);
        logger.info(lang.entxt("JS_24", config.getSid(), currentJob.getJobId()));
        // Keyed by lowercased SID, so when two entries' SIDs differ only in case, only the later
        // job stays in the map.
        jobs.put(config.getSid().toLowerCase(), job);
        logger.info(lang.entxt("JOBMANAGER_JOB_LAUNCHED", config.getSid(), currentJob.getJobId()));
    }
    
    
    private LocalDateTime calculateJobTime(CONFIG config)
    {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        Pattern addTimePattern = CommonConfigUtils.startTimePattern();
        Matcher addTimeExp = addTimePattern.matcher(config.getStartTime());

        // find() accepts a match anywhere in the start time. Only text with no relative expression
        // is parsed as an absolute dd/MM/yyyy HH:mm:ss timestamp, which throws on bad input and is
        // handled by the caller.
        if (addTimeExp.find())
        {
            return calculateStartTimeFromExpression(addTimeExp);
        }
        else
        {
            return LocalDateTime.parse(config.getStartTime(), formatter);
        }
    }

        
    private LocalDateTime calculateStartTimeFromExpression(Matcher m)
    {
        logger.info(lang.entxt("START"));

        try
        {
            logger.info("m.group(0) " + m.group(0) + " m.groupCount() " + m.groupCount());

            long minutes = 0;
            String regex = "[^\\d]";
            
            // Non-digits are stripped from the amount, so only its digits count. For example, an
            // amount group holding 2 with unit h yields 120 minutes, and an optional second pair
            // of 30 with m adds 30 more, giving 150.
            String part0 = m.group(1).toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
            String part1 = m.group(2).toLowerCase(Locale.ENGLISH);
            logger.info ("part0, part1) " + part0 + "," + part1);
            
            long delta1 = convert(part0, part1);
            logger.info("convert(part0, part1) " + delta1);
            
            minutes += delta1;
            if (m.group(3) != null && m.group(4) != null)
            {
                String part2 = m.group(3).toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
                String part3 = m.group(4).toLowerCase(Locale.ENGLISH);
                logger.info("part3, part4 " + part2 + "," + part3);
                
                long delta2 = convert(part2, part3);
                logger.info("convert(part3, part4) " + delta2);
                minutes += delta2;
            }
            logger.info(lang.entxt("END"));
            return LocalDateTime.now().plus(minutes, ChronoUnit.MINUTES);
        }
        catch (Exception e)
        {
            logger.warn(e.getMessage(), e);
            // Any error while reading the groups falls back to starting now.
            return LocalDateTime.now();
        }
    }

    private long convert(String number, String unit)
    {
        try
        {
            long n = Long.parseLong(number);
            long count;

            // Only a unit of exactly h is multiplied by 60; every other unit is taken as minutes.
            if (unit.compareTo("h") == 0)
            {
                count = n * 60;
            }
            else
            {
                count = n;
            }
            return count;
        }
        catch (Exception e)
        {
            logger.warn(e.getMessage(), e);
            // An amount that is empty or not a number, including one too large for a long,
            // contributes 0 minutes.
            return 0;
        }
    }
}
