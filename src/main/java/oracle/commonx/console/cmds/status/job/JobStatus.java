package oracle.commonx.console.cmds.status.job;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commonx.console.cmds.status.StatusUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;

/**
 * The status of one job: when it ran, where its logs are, the stages of its definition and the
 * progress of the stage it is in, which the utility writes.
 *
 * @param <CONFIG>  the config type
 * @param <STAGE>   the stage enum
 * @param <CONTEXT> the context enum
 * @param <JOB>     the job type
 */
public abstract class JobStatus<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>> implements IReport {

    protected final Language lang = Language.getInstance();
    /**
     * Shared by the assemble steps. Subclasses append their part to it in assembleStageProgress.
     */
    protected final StringBuilder sb = new StringBuilder();
    protected final CONFIG config;
    protected final JOB job;
    protected final UpgLogger logger;
    private final STAGE dispatchStage;
    private final CONTEXT hostsMetaContext;

    /**
     * @param dispatchStage    the stage that only hands the job out; it is not listed
     * @param hostsMetaContext the cache key of the hosts that work on the job, for their log folders
     */
    public JobStatus(final CONFIG config, final JOB job, final STAGE dispatchStage, final CONTEXT hostsMetaContext,
                     final UpgLogger logger) {
        this.config = config;
        this.job = job;
        this.dispatchStage = dispatchStage;
        this.hostsMetaContext = hostsMetaContext;
        this.logger = logger;
    }

    /**
     * @return the log folder of the stage the job is in
     */
    protected abstract Path getJobDirectoryPath();

    protected abstract Optional<JobDefinitionWithStages<?, ?, ?, STAGE, ?>> getJobDef();

    /**
     * Adds the progress of the stage the job is in to {@link #sb}.
     */
    protected abstract void assembleStageProgress();

    @Override
    public String report() {
        // Cleared first so a second call does not repeat the previous report before the new one.
        sb.setLength(0);
        // The sections appear in this order. The subclass's stage progress always comes last.
        assembleDetails();
        assembleLogs();
        assembleStages();
        assembleStageProgress();
        return sb.toString();
    }

    private void assembleDetails() {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(Constants.DATE_FORMAT_SECONDS);
        final LocalDateTime start = job.getStartTime();
        final LocalDateTime end = job.getEndTime();
        // The count is 0 without a start. It runs up to the end, or to now while running, and is
        // clamped at 0 when the end lies before the start. For example, a start of 10:00 and an
        // end of 10:45:30 give 45.
        final long minutes = start == null ? 0 : Math.max(start.until(end == null ? LocalDateTime.now() : end, ChronoUnit.MINUTES), 0);
        sb.append(lang.txt("CSJS_M2", job.getJobId(), job.getOracleSid(), start == null ? "N/A" : start.format(formatter),
                minutes, end == null ? "N/A" : end.format(formatter), job.getDetails()));
    }

    private void assembleLogs() {
        final Path jobDir = config.getPath(Directory.JOB_DIRECTORY);
        // Empty when the cache holds no hosts for the job.
        final String remote = StatusUtils.remoteLogDirs(job.getFromCache(hostsMetaContext));
        sb.append(Constants.NEW_LINE).append(Constants.NEW_LINE)
                .append(lang.txt("CSJS_M5", jobDir.getParent(), jobDir, getJobDirectoryPath(),
                        config.getPath(Directory.TEMP_DIR), remote))
                .append(Constants.NEW_LINE);
    }

    /**
     * Lists the stages of the definition: those before the job's stage are done, the job's stage
     * shows the job's status, the ones after it have not started.
     */
    private void assembleStages() {
        sb.append(Constants.NEW_LINE).append(lang.txt("CSJS_M3")).append(Constants.NEW_LINE);
        getJobDef().ifPresent(definition -> {
            // The dispatch stage is filtered out before indexing, so positions count only the
            // listed stages.
            final List<STAGE> stages = definition.getStages().stream().filter(stage -> stage != dispatchStage)
                    .collect(Collectors.toList());
            // -1 when the job's stage is not listed, for example the dispatch stage. Then no stage
            // is marked done and none shows the status.
            final int current = stages.indexOf(job.getStage());
            for (int i = 0; i < stages.size(); i++) {
                final String state = i < current ? lang.txt("CSJS_M11") : i == current ? job.getStatusName() : "";
                // The name is padded to 16 columns, and stripTrailing drops the padding when the
                // state is empty. Longer names are not cut.
                sb.append(String.format("\t%-16s %s", stages.get(i).name(), state).stripTrailing()).append(Constants.NEW_LINE);
            }
        });
    }
}
