package oracle.upgrade.autoupgrade.console.cmds;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import oracle.commons.boot.ContextMapper.CommonContext;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

/**
 * Lets a waiting job go on, now or at a new start time ("+1h30m" from now, or "dd/MM/yyyy
 * HH:mm:ss"). A job waiting for its start time is scheduled again; a job waiting inside a stage
 * gets the signal to go on at that time.
 *
 * @param <JOB> the job type
 */
public abstract class Proceed<JOB extends CommonJob<?, ?, JOB>> extends Cmd {

    protected final Language lang = Language.getInstance();
    protected final UpgLogger logger;
    private final String cmd;
    private final Map<String, AbstractJob> dispatchersTable;
    private final JobsReporter<?, ?, JOB> jobsReporter;
    private final ScheduledExecutorService scheduler;

    public Proceed(final String cmd, final UpgLogger logger, final Map<String, AbstractJob> dispatchersTable,
                   final JobsReporter<?, ?, JOB> jobsReporter, final ScheduledExecutorService scheduler) {
        this.cmd = cmd;
        this.logger = logger;
        this.dispatchersTable = dispatchersTable;
        this.jobsReporter = jobsReporter;
        this.scheduler = scheduler;
    }

    /**
     * @param scheduled the jobs waiting for their start time
     * @param job       the job to let go on
     * @return true when the job may go on; otherwise the reason is printed
     */
    protected abstract boolean validateStageAndState(List<JOB> scheduled, JOB job);

    @Override
    public void execute() {
        // The command is matched again to pull out its groups. A command that does not match does
        // nothing and prints no message.
        final Matcher matcher = ConsoleCommand.PROCEED.getRegexPattern().matcher(cmd);
        if (!matcher.matches()) {
            return;
        }
        final int jobId = Integer.parseInt(matcher.group(1));
        final JOB job = jobsReporter.getJobsTable().get(jobId);
        if (job == null) {
            StdUtil.errPrintln(lang.txt("JOB_NOT_EXISTS", jobId, "proceed"));
            return;
        }
        final List<JOB> scheduled = jobsReporter.getScheduledJobs();
        if (!validateStageAndState(scheduled, job)) {
            return;
        }
        final LocalDateTime startTime;
        try {
            // Group 3 is null when no time is given, and the job then goes on now.
            startTime = startTime(matcher.group(3));
        }
        catch (DateTimeParseException e) {
            StdUtil.errPrintln(lang.txt("PROCEED_TIME_ERROR", matcher.group(3).trim()));
            return;
        }
        // Dispatchers are keyed by the lower-case SID.
        final AbstractJob dispatcher = dispatchersTable.get(job.getOracleSid().toLowerCase());
        // Only a job still waiting for its start time, and with a dispatcher, is scheduled again.
        // Any other job gets the time in its context, as the signal to go on inside its stage.
        if (scheduled.contains(job) && dispatcher != null) {
            // cancel(false) never interrupts a run in progress. It returns false once the
            // dispatcher has started or ended, and then the job is left as it is. A dispatcher
            // with no future counts as waiting.
            final boolean waiting = dispatcher.getFuture().map(future -> future.cancel(false)).orElse(true);
            if (!waiting) {
                StdUtil.errPrintln(lang.txt("PROCEED_STARTED", jobId));
                return;
            }
            // A start time in the past gives a negative delay, which is raised to 0 to run at
            // once. For example, a start of 10:00 at 10:05 gives -300 s, which becomes 0.
            final long delay = Math.max(LocalDateTime.now().until(startTime, ChronoUnit.SECONDS), 0);
            final Future<?> future = scheduler.schedule(dispatcher, delay, TimeUnit.SECONDS);
            dispatcher.setFuture(future);
        }
        else {
            job.addJobContext(CommonContext.wait_signal.name(), startTime);
        }
        // The new time is set on the job on both paths, so listings show it.
        job.setStartTime(startTime);
        job.setDetails(lang.txt("JS_4", startTime));
        StdUtil.println(lang.txt("PROCEED_DONE", jobId, startTime));
        logger.infoBoth("PROCEED_DONE", jobId, startTime);
    }

    /**
     * @param time "+1h30m", "+45m", "dd/MM/yyyy HH:mm:ss", or null for now
     */
    private static LocalDateTime startTime(final String time) {
        if (time == null) {
            return LocalDateTime.now();
        }
        final Matcher relative = CommonConfigUtils.startTimePattern().matcher(time.trim());
        // When the relative pattern finds nothing, the text is parsed as an absolute date. A bad
        // date throws DateTimeParseException, which execute reports.
        if (!relative.find()) {
            return LocalDateTime.parse(time.trim(), DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
        }
        // Groups 1 and 3 are each passed to minutes(). "+1h30m" gives 60 + 30 = 90 minutes from
        // now.
        long minutes = minutes(relative.group(1));
        if (relative.group(3) != null) {
            minutes += minutes(relative.group(3));
        }
        return LocalDateTime.now().plusMinutes(minutes);
    }

    /**
     * @return the minutes of "90m" or "2h"
     */
    private static long minutes(final String part) {
        // Drops the last character, the unit. "2h" gives 2 * 60 = 120. Any part not ending in h or
        // H counts as minutes.
        final long n = Long.parseLong(part.substring(0, part.length() - 1));
        return part.toLowerCase().endsWith("h") ? n * 60 : n;
    }
}
