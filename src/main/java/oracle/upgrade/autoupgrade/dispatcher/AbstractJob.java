package oracle.upgrade.autoupgrade.dispatcher;

import java.util.Optional;
import java.util.concurrent.Future;

import oracle.commons.pojo.CommonJob;

/**
 * The work of one job, scheduled on the job manager's pool.
 */
public abstract class AbstractJob implements Runnable {

    /**
     * Set by the scheduling thread and read by stop from another thread.
     */
    private volatile Future<?> future = null;

    /**
     * @return the job this work runs
     */
    public abstract CommonJob<?, ?, ?> getJob();

    /**
     * @param future the scheduled run of this work
     */
    public void setFuture(final Future<?> future) {
        this.future = future;
    }

    /**
     * @return the scheduled run of this work, empty before it is scheduled
     */
    public Optional<Future<?>> getFuture() {
        return Optional.ofNullable(future);
    }

    /**
     * Stops this work: it does not start when it is still waiting, and a running one is
     * interrupted.
     */
    public void stop() {
        // Before setFuture this does nothing. A running job that ignores interrupts keeps running.
        getFuture().ifPresent(scheduled -> scheduled.cancel(true));
    }
}
