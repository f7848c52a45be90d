package oracle.commonx.console.cmds.status.container;

import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import oracle.commons.boot.ContextMapper;
import oracle.commons.boot.ContextMapper.CommonContext;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;

/**
 * The status of one container of a job: the stage it is in, its logs and the tasks of the stage,
 * which the utility's report for the stage lists.
 *
 * @param <CONFIG>  the config type
 * @param <STAGE>   the stage enum
 * @param <CONTEXT> the context enum
 * @param <JOB>     the job type
 */
public abstract class JobContainer<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>> implements IReport {

    protected final Language lang = Language.getInstance();
    protected final CONFIG config;
    protected final JOB job;
    protected final IDbiUtils<?, STAGE, CONTEXT, ?> dbiUtils;
    protected final String conName;
    protected final UpgLogger logger;

    public JobContainer(final CONFIG config, final JOB job, final IDbiUtils<?, STAGE, CONTEXT, ?> dbiUtils, final String conName,
                        final UpgLogger logger) {
        this.config = config;
        this.job = job;
        this.dbiUtils = dbiUtils;
        // Trimmed so the name taken from the command compares equal to the listed names. A null
        // name throws here.
        this.conName = conName.trim();
        this.logger = logger;
    }

    /**
     * @return the log folder of the stage the job is in
     */
    protected abstract Path getJobDirectoryPath();

    /**
     * @return the report of the tasks kept under the key
     */
    protected abstract IReport getReport(CONTEXT contextValue);

    /**
     * @return the containers of the job in its stage
     */
    protected abstract List<String> getContainerNames();

    @Override
    public String report() {
        // A name not among the containers of the job's stage gets a message instead of a report.
        if (!getContainerNames().contains(conName)) {
            return lang.txt("CSJS_M9", conName, job.getJobId());
        }
        final LocalDateTime start = job.getStartTime();
        // Empty when there is no start, when the start lies in the future, or when the job has
        // ended. Otherwise it is whole minutes since the start, so a start 90 seconds ago gives "1
        // min".
        final String elapsed = start == null || start.isAfter(LocalDateTime.now()) || job.getEndTime() != null ? ""
                : start.until(LocalDateTime.now(), ChronoUnit.MINUTES) + " min";
        final StringBuilder sb = new StringBuilder();
        sb.append(lang.txt("CSJC_M1", job.getOracleSid(), elapsed, job.getStageName(), conName))
                .append(Constants.NEW_LINE).append(Constants.NEW_LINE)
                .append(lang.txt("CSJC_M2", config.getPath(Directory.JOB_DIRECTORY), getJobDirectoryPath()))
                .append(Constants.NEW_LINE).append(Constants.NEW_LINE)
                .append(lang.txt("CSJC_M3")).append(Constants.NEW_LINE);
        // The container's stage is read from the database under the container_stage key. When
        // nothing is recorded, the stage name message stands in for the task report.
        final CONTEXT containerStage = ContextMapper.getCommonContext(CommonContext.container_stage);
        final Optional<CONTEXT> context = dbiUtils.opcFxContextValue(() -> job.getFromDB(conName, containerStage));
        if (context.isPresent()) {
            // The task report chosen by the stage the container is in, not by the job's stage.
            sb.append(getReport(context.get()).report());
        }
        else {
            sb.append(Constants.NEW_LINE).append(lang.txt("CSJS_M7", job.getStageName()));
        }
        return sb.toString();
    }
}
