package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;

/**
 * Runs the job monitor's assistants one after the other, again and again, on a thread of its own,
 * until it is stopped. An assistant that fails is logged; the others go on.
 */
public final class EventLoop {

    /**
     * Seconds between the rounds.
     */
    private static final long PAUSE = 5;

    private final UpgLogger logger;
    /**
     * An assistant added during a round joins from the next round.
     */
    private final List<Runnable> assistants = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(Utilities.threadPoolFactory("event_loop"));

    private EventLoop(final UpgLogger logger) {
        this.logger = logger;
    }

    public static EventLoop newInstance(final UpgLogger logger) {
        return new EventLoop(logger);
    }

    /**
     * Adds an assistant after the others.
     */
    public EventLoop addLast(final Runnable assistant) {
        assistants.add(assistant);
        return this;
    }

    public void start() {
        // Fixed delay: each round starts five seconds after the last one ended, so rounds never
        // overlap; the first comes five seconds after start.
        executor.scheduleWithFixedDelay(this::round, PAUSE, PAUSE, TimeUnit.SECONDS);
    }

    public void stop() {
        // Interrupts a round under way; the loop cannot be started again.
        executor.shutdownNow();
    }

    private void round() {
        for (final Runnable assistant : assistants) {
            try {
                assistant.run();
            }
            catch (RuntimeException e) {
                logger.warn(e.getMessage(), e);
            }
        }
    }
}
