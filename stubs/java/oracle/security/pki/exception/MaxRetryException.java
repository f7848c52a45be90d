package oracle.security.pki.exception;

/**
 * Stand-in replacement for the maker's wallet library, written from the program's calls.
 *
 * Raised by the console prompts when the user has failed to enter an acceptable value too often.
 */
public class MaxRetryException extends Exception {

    private static final long serialVersionUID = 1L;

    public MaxRetryException(String message) {
        super(message);
    }
}
