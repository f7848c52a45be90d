package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commons.utils.errors.CommonException;

/**
 * A method to receive (possibly null) credentials from a key store.
 */
public interface CredentialConsumer {
    /**
     * Both arguments are null when the store has no matching credentials, as EmptyKeyStore shows.
     */
    void useCredentials(String cMap, char[] credential) throws CommonException;
}
