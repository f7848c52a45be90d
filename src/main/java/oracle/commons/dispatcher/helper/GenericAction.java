package oracle.commons.dispatcher.helper;

/**
 * Work bound to a stage of a job definition besides the stage's own action.
 *
 * @param <EXCEPTION> what the work throws
 */
@FunctionalInterface
public interface GenericAction<EXCEPTION extends Exception> {

    /**
     * Called once per run; only the exception type named by the type parameter is checked.
     */
    void executeAction() throws EXCEPTION;
}
