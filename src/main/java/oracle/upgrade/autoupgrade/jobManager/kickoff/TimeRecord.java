package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.time.LocalDateTime;

/**
 * When a job starts: the delay to schedule it with and the time it stands for.
 */
public final class TimeRecord {

    private final long delay;
    private final LocalDateTime dateTime;

    /**
     * The delay counts from when the record is made; scheduling with it later moves the start past
     * dateTime by the same time.
     */
    private TimeRecord(final long delay, final LocalDateTime dateTime) {
        this.delay = delay;
        this.dateTime = dateTime;
    }

    /**
     * @param delay    seconds from now
     * @param dateTime the start time
     */
    public static TimeRecord newInstance(final long delay, final LocalDateTime dateTime) {
        return new TimeRecord(delay, dateTime);
    }

    public long getDelay() {
        return delay;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }
}
