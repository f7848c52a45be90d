package oracle.commons.config;

import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

/**
 * Creates the keystore of a utility.
 */
@FunctionalInterface
public interface KeyStoreSupplier {

    /**
     * @return a new keystore
     * @throws CommonException when the keystore cannot be opened or made
     */
    KeyStore get() throws CommonException;
}
