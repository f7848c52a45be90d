package oracle.commonx.errors;

/**
 * Unchecked request to abort the running job, raised when its stage was stopped or interrupted
 * so that the dispatcher ends the job as aborted.
 */
public class JobAbortRequest extends RuntimeException {

    /**
     * A fixed id keeps serialized instances readable while the class body changes.
     */
    private static final long serialVersionUID = -6127034719281364405L;

    public JobAbortRequest() {
        super();
    }
}
