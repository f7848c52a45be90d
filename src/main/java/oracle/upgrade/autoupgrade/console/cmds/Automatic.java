package oracle.upgrade.autoupgrade.console.cmds;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.helpers.Utilities;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.commonx.jobManager.JobsReporter;

/**
 * Repeats a listing or status command every few seconds ("lsj -a 30" lists the jobs every 30
 * seconds, "status -a 10" reports every 10) until it is stopped or another one starts.
 */
public final class Automatic {

    private static final Automatic instance = new Automatic();

    /**
     * The "-a [seconds]" part of a command.
     */
    private static final Pattern AUTOMATIC = Pattern.compile("\\s+-a(\\s+(\\d+))?$");

    private ScheduledExecutorService executor = null;

    private Automatic() {
    }

    public static Automatic getInstance() {
        return instance;
    }

    /**
     * @return true for a job listing with a refresh time, e.g. "lsj -a 30"
     */
    public boolean validateEntryForNoConsole(final String cmd) {
        final Matcher matcher = AUTOMATIC.matcher(cmd);
        // Both checks must hold: the command matches the job listing and carries a number after
        // "-a". So "lsj -a" with no seconds is refused, and so is "status -a 10".
        return ConsoleCommand.LSJ.getRegexPattern().matcher(cmd).matches() && matcher.find() && matcher.group(2) != null;
    }

    /**
     * @return the refresh time of the command in seconds, 0 when it has none that can be used
     */
    public int validateSeconds(final String cmd) {
        final Matcher matcher = AUTOMATIC.matcher(cmd);
        if (!matcher.find() || matcher.group(2) == null) {
            return 0;
        }
        try {
            return Integer.parseInt(matcher.group(2));
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Lists the jobs of the running utility (those of the last jobs reporter made) now and then at
     * each refresh time of the command.
     *
     * @param cmd a job listing with "-a", e.g. "lsj -f -a 10"
     */
    public synchronized void startLsj(final String cmd) {
        // The "-a N" part is dropped so each run is a plain listing: "lsj -f -a 10" runs as "lsj
        // -f".
        final String listing = AUTOMATIC.matcher(cmd).replaceFirst("");
        // JobsReporter.reporter is read at every run, not once here.
        start(cmd, () -> new Lsj<>(listing, JobsReporter.reporter).execute());
    }

    /**
     * Shows a status report now and then at each refresh time of the command.
     *
     * @param cmd     a status command with "-a", e.g. "status -job 100 -a 10"
     * @param factory makes the status command from the command without "-a"
     */
    public synchronized void startStatus(final String cmd, final Function<String, Cmd> factory) {
        final String status = AUTOMATIC.matcher(cmd).replaceFirst("");
        start(cmd, () -> factory.apply(status).execute());
    }

    private void start(final String cmd, final Runnable command) {
        // Only one repetition runs at a time: the previous one is shut down before the new one
        // starts.
        stopNow();
        final int seconds = validateSeconds(cmd);
        executor = Executors.newSingleThreadScheduledExecutor(Utilities.threadPoolFactory("automatic"));
        // The first run is immediate. A time of 0 or one that cannot be parsed falls back to 30
        // seconds. The delay counts from the end of each run, so a slow report never overlaps the
        // next.
        executor.scheduleWithFixedDelay(command, 0, seconds > 0 ? seconds : 30, TimeUnit.SECONDS);
    }

    public synchronized boolean isActive() {
        return executor != null;
    }

    public synchronized void stopNow() {
        if (executor != null) {
            // Interrupts a report in progress and drops the pending runs.
            executor.shutdownNow();
            executor = null;
        }
    }
}
