package oracle.commons.dispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * One stage of a job definition and the actions it runs, in order. The actions are created only
 * when the stage runs, so a definition can be built without touching the database.
 *
 * @param <STAGE>     the stage enum of the utility
 * @param <EXCEPTION> what the actions throw
 * @param <ACTION>    the action type of the utility
 */
public abstract class JobStage<STAGE extends Enum<STAGE>, EXCEPTION extends Exception, ACTION> {

    private final STAGE stage;

    /**
     * Never empty, because the constructor adds the stage's own action. Not synchronized: adding
     * while execute iterates throws ConcurrentModificationException.
     */
    private final List<Supplier<ACTION>> actions = new ArrayList<>();

    /**
     * Actions added in front go before the stage's own action, in the order they were added.
     */
    private int firstActions = 0;

    private volatile ACTION currentAction = null;

    /**
     * Never reset, so after stop every later execute returns false at once.
     */
    private volatile boolean stopped = false;

    /**
     * @param stage  the stage
     * @param action creates the stage's own action; it may return null when the stage has none
     */
    protected JobStage(final STAGE stage, final Supplier<ACTION> action) {
        this.stage = stage;
        this.actions.add(action);
    }

    public STAGE getStage() {
        return stage;
    }

    /**
     * @param action an action to run with the stage
     * @param first  true to run it before the stage's own action, false after it
     */
    public void addAction(final Supplier<ACTION> action, final boolean first) {
        if (first) {
            // Starting from [own], adding A first gives [A, own], then B first gives [A, B, own],
            // then C last gives [A, B, own, C].
            actions.add(firstActions++, action);
        } else {
            actions.add(action);
        }
    }

    /**
     * Runs the actions in order, until the stage is stopped.
     *
     * @return true when every action ran and succeeded
     * @throws EXCEPTION what an action throws
     */
    public boolean execute() throws EXCEPTION {
        boolean succeeded = true;
        try {
            for (final Supplier<ACTION> supplier : actions) {
                if (stopped) {
                    return false;
                }
                // Actions are created just before they run. A null one is skipped and does not
                // count as a failure.
                final ACTION action = supplier.get();
                if (action == null) {
                    continue;
                }
                currentAction = action;
                // &= does not end the loop, so later actions still run after one fails.
                succeeded &= executeAction(action);
            }
            return succeeded;
        }
        finally {
            currentAction = null;
        }
    }

    /**
     * Stops the running action; the actions after it do not run.
     */
    public void stop() {
        stopped = true;
        // The local copy keeps the finally block in execute from clearing the field between the
        // check and the call.
        final ACTION action = currentAction;
        if (action != null) {
            stopAction(action);
        }
    }

    protected abstract boolean executeAction(ACTION action) throws EXCEPTION;

    protected abstract void stopAction(ACTION action);

    @Override
    public String toString() {
        return stage.name();
    }
}
