/*
 * Prints one row per job with its database, its start, end and last-update times and its details,
 * then a line that counts the run's databases by kind. Jobs and counts both come from the
 * JobsReporter passed in. With no jobs, a localized message replaces the table, but the count line
 * still prints.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

/**
 * Lists what is known of each job beyond its state: when it started, ended and last changed, and
 * its details; then how many databases the run covers.
 *
 * @param <STAGE>   the stage enum
 * @param <CONTEXT> the context enum
 * @param <JOB>     the job type
 */
public final class Meta<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends Cmd {

    private final Language lang = Language.getInstance();
    private final JobsReporter<STAGE, CONTEXT, JOB> jobsReporter;

    public Meta(final JobsReporter<STAGE, CONTEXT, JOB> jobsReporter) {
        this.jobsReporter = jobsReporter;
    }

    @Override
    public void execute() {
        // Sorting by job id fixes the row order whatever order getAllJobs returns.
        final List<JOB> jobs = jobsReporter.getAllJobs().stream().sorted(Comparator.comparingInt(CommonJob::getJobId))
                .collect(Collectors.toList());
        if (jobs.isEmpty()) {
            StdUtil.println(lang.txt("LSJ_NO_JOBS"));
        }
        else {
            StdUtil.println(new TableBuilder<JOB>()
                    .addColumn(lang.txt("TB_JOBID"), CommonJob::getJobId)
                    .addColumn(lang.txt("LSJ_DB_NAME"), CommonJob::getOracleSid)
                    .addColumn(lang.txt("META_START"), job -> format(job.getStartTime()))
                    .addColumn(lang.txt("META_END"), job -> format(job.getEndTime()))
                    .addColumn(lang.txt("LSJ_UPDATED"), job -> format(job.getLastUpdate()))
                    .addColumn(lang.txt("META_DETAILS"), CommonJob::getDetails)
                    .createString(jobs));
        }
        // This runs in both branches, so the counts show even before any job exists. The four
        // values fill META_DBS in this order: total, non-CDB, root, PDBs.
        StdUtil.println(lang.txt("META_DBS", jobsReporter.totalDatabases(), jobsReporter.totalNonCDBDatabases(),
                jobsReporter.totalRootDatabases(), jobsReporter.totalPDBs()));
    }

    /**
     * A missing time, such as the end of a job still running, becomes an empty cell rather than
     * "null". Other times use the pattern in Constants.DATE_FORMAT_SECONDS_LSJ.
     */
    private static String format(final LocalDateTime time) {
        return time == null ? "" : time.format(DateTimeFormatter.ofPattern(Constants.DATE_FORMAT_SECONDS_LSJ));
    }
}
