package oracle.commons.utils.errors;

/**
 * Unchecked request to stop the job on purpose, e.g. so that the user can do a manual step
 * before the job is resumed.
 */
public class UserAbortRequest extends RuntimeException {

    /**
     * Kept fixed so that serialized instances stay readable after compatible changes.
     */
    private static final long serialVersionUID = 2739521648309741528L;

    public UserAbortRequest() {
        super();
    }
}
