/*
 * Lists jobs from a JobsReporter as a table sorted by job id. The input string picks which set to
 * take, optionally trimmed to the last N rows. A footer gives the row count and the reporter's
 * overall finished and failed totals. Automatic reuses this class for periodic listings.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

/**
 * Lists the jobs: all of them, or only the running (-r), finished (-f), pending (-p) or failed (-e)
 * ones; "-n N" keeps the last N.
 *
 * @param <STAGE>   the stage enum
 * @param <CONTEXT> the context enum
 * @param <JOB>     the job type
 */
public class Lsj<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends Cmd {

    /**
     * Needs "-n", exactly one space, then digits, anywhere in the input.
     */
    private static final Pattern LIMIT = Pattern.compile("-n (\\d+)");

    private final Language lang = Language.getInstance();
    private final String input;
    private final JobsReporter<STAGE, CONTEXT, JOB> jobsReporter;

    public Lsj(final String input, final JobsReporter<STAGE, CONTEXT, JOB> jobsReporter) {
        this.input = input;
        this.jobsReporter = jobsReporter;
    }

    @Override
    public void execute() {
        final List<JOB> jobs;
        // Flags are matched as plain substrings and tested in this order; the first hit wins. So
        // "lsj -r -f" lists only running jobs, and an input with no flag lists all jobs.
        if (input.contains("-r")) {
            jobs = jobsReporter.getRunningJobs();
        }
        else if (input.contains("-f")) {
            jobs = jobsReporter.getFinishedJobs();
        }
        else if (input.contains("-p")) {
            jobs = jobsReporter.getPendingJobs();
        }
        else if (input.contains("-e")) {
            jobs = jobsReporter.getFailedJobs();
        }
        else {
            jobs = jobsReporter.getAllJobs();
        }
        // Sorted by ascending job id, so "last N" means the N highest ids.
        List<JOB> rows = jobs.stream().sorted(Comparator.comparingInt(CommonJob::getJobId)).collect(Collectors.toList());
        final Matcher limit = LIMIT.matcher(input);
        if (limit.find()) {
            final int n = Integer.parseInt(limit.group(1));
            // Keeps the tail: with 5 rows and n=2, subList(3, 5) keeps the 4th and 5th; n=10 gives
            // start max(-5, 0)=0, so all rows; n=0 gives an empty list. Digits beyond int range
            // make parseInt throw NumberFormatException.
            rows = rows.subList(Math.max(rows.size() - n, 0), rows.size());
        }
        // Covers both an empty set and a limit of 0.
        if (rows.isEmpty()) {
            StdUtil.println(lang.txt("LSJ_NO_JOBS"));
            return;
        }
        final DateTimeFormatter day = DateTimeFormatter.ofPattern(Constants.DATE_FORMAT_DAY_LSJ);
        final DateTimeFormatter time = DateTimeFormatter.ofPattern(Constants.DATE_FORMAT_TIME_LSJ);
        // Missing operation or start time shows as an empty cell.
        final TableBuilder<JOB> table = new TableBuilder<JOB>()
                .addColumn(lang.txt("TB_JOBID"), CommonJob::getJobId)
                .addColumn(lang.txt("LSJ_DB_NAME"), CommonJob::getOracleSid)
                .addColumn(lang.txt("LSJ_STAGE"), CommonJob::getStageName)
                .addColumn(lang.txt("LSJ_OPERATION"), job -> job.getOperation() == null ? "" : job.getOperation().name())
                .addColumn(lang.txt("LSJ_STATUS"), CommonJob::getStatusName)
                .addColumn(lang.txt("LSJ_START_TIME"), job -> job.getStartTime() == null ? "" : job.getStartTime().format(day))
                .addColumn(lang.txt("LSJ_UPDATED"), job -> job.getLastUpdate().format(time))
                .addColumn(lang.txt("LSJ_MESSAGE"), CommonJob::getMessage);
        // The first number counts only the rows shown, but the finished and failed totals come
        // from the reporter's full lists, whatever filter or limit applied.
        StdUtil.println(table.createString(rows) + lang.txt("LSJ_TOTAL", rows.size(), jobsReporter.getFinishedJobs().size(),
                jobsReporter.getFailedJobs().size()));
    }
}
