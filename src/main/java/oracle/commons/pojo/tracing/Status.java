package oracle.commons.pojo.tracing;

/**
 * Enum to hold available values for the status of a job, task or action. 
 *
 */
public enum Status {
    /**
     * These values carry no data of their own; callers compare them by identity, so renaming a
     * constant changes every stored or compared name.
     */
    STOPPED(), ERROR(), FINISHED(), RUNNING();

}
