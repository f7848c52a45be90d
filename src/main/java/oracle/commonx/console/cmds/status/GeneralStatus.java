package oracle.commonx.console.cmds.status;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commons.dispatcher.JobStage;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

/**
 * The status of the run: where its files are, how many jobs and databases it has, how far each
 * job went through the stages of its definition, and what the process uses.
 *
 * @param <CONFIG>    the config type
 * @param <JOB>       the job type
 * @param <JOB_STAGE> the job stage type of the job definitions
 */
public abstract class GeneralStatus<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>, JOB_STAGE extends JobStage<?, ?, ?>>
        implements IReport {

    /**
     * Bytes per mebibyte: 1,048,576.
     */
    private static final long MB = 1024L * 1024L;

    protected final Language lang = Language.getInstance();
    protected final JobsReporter<?, ?, JOB> jobsReporter;
    protected final CommonSettings<CONFIG, ?, JOB> settings;
    protected final UpgLogger logger;

    public GeneralStatus(final JobsReporter<?, ?, JOB> jobsReporter, final CommonSettings<CONFIG, ?, JOB> settings,
                         final UpgLogger logger) {
        this.jobsReporter = jobsReporter;
        this.settings = settings;
        this.logger = logger;
    }

    /**
     * @return the definition the job runs, empty when it has none
     */
    protected abstract Optional<? extends JobDefinitionWithStages<?, ?, ?, ?, JOB_STAGE>> getJobDefinition(JOB job);

    @Override
    public String report() {
        // This is a sorted copy, so the rows follow job id whatever order the reporter keeps.
        final List<JOB> jobs = jobsReporter.getAllJobs().stream()
                .sorted(Comparator.comparingInt(CommonJob::getJobId)).collect(Collectors.toList());
        final StringBuilder sb = new StringBuilder();
        // The job total comes from the sorted list. The other counts come from separate reporter
        // calls.
        sb.append(lang.txt("CSG_M1", settings.getConfigFilePath(), settings.getGlobalLogsDir(), settings.getDepMode()))
                .append(Constants.NEW_LINE)
                .append(lang.txt("CSG_M2", jobs.size(), jobsReporter.getRunningJobs().size(),
                        jobsReporter.getFinishedJobs().size(), jobsReporter.getFailedJobs().size(),
                        jobsReporter.getAbortedJobs().size()))
                .append(Constants.NEW_LINE)
                .append(lang.txt("CSG_M3", settings.getConfigEntries().size(), jobsReporter.totalNonCDBDatabases(),
                        jobsReporter.totalRootDatabases(), jobsReporter.totalPDBs()))
                .append(Constants.NEW_LINE);
        // No table is written when there are no jobs. The summary lines and the memory line are
        // still written.
        if (!jobs.isEmpty()) {
            final TableBuilder<JOB> table = new TableBuilder<JOB>()
                    .addColumn(lang.txt("TB_JOBID"), CommonJob::getJobId)
                    .addColumn(lang.txt("LSJ_DB_NAME"), CommonJob::getOracleSid)
                    .addColumn(lang.txt("LSJ_STAGE"), CommonJob::getStageName)
                    .addColumn(lang.txt("CSG_M6"), this::stagesDone)
                    .addColumn(lang.txt("LSJ_STATUS"), CommonJob::getStatusName);
            sb.append(Constants.NEW_LINE).append(StatusUtils.formatTable(table.createString(jobs), logger));
        }
        // Used heap is total minus free, and integer division truncates, so 3,670,016 bytes show
        // as 3 MB. maxMemory is the heap limit.
        final Runtime runtime = Runtime.getRuntime();
        // Thread.activeCount is only an estimate of the threads in the current thread's group.
        sb.append(Constants.NEW_LINE).append(lang.txt("CSG_M7", Thread.activeCount(),
                (runtime.totalMemory() - runtime.freeMemory()) / MB, runtime.maxMemory() / MB));
        return sb.toString();
    }

    /**
     * @return "done/total" stages of the job's definition, e.g. "2/5"; empty without a definition
     */
    private String stagesDone(final JOB job) {
        return getJobDefinition(job).map(definition -> {
            final List<?> stages = definition.getStages();
            // The current stage counts as done, so the third of five stages gives "3/5". A stage
            // missing from the list makes indexOf return -1, which gives "0/5".
            return (stages.indexOf(job.getStage()) + 1) + "/" + stages.size();
        }).orElse("");
    }
}
