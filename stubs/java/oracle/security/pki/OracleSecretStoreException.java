package oracle.security.pki;

/**
 * Stand-in replacement for the maker's wallet library, written from the program's calls.
 *
 * Raised when the secret store refuses a change, for example deleting an alias it does not hold.
 */
public class OracleSecretStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public OracleSecretStoreException(String message) {
        super(message);
    }
}
