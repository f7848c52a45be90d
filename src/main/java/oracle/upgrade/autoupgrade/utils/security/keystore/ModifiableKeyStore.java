/*
 * A keystore that can be changed. One factory loads an existing keystore file; the other builds an
 * empty one in the current keystore's directory and installs it as the global KeyStore instance.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.nio.file.Path;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;

public class ModifiableKeyStore extends PopulatedKeyStore {

    private ModifiableKeyStore(UpgLogger logger) throws CommonException {
        // Throws IllegalStateException when the current keystore has no directory; the manager is
        // initialized before the check below, which refuses a second modifiable instance.
        super(new KeyStoreManager(KeyStore.getInstance().getKeyStoreDir().orElseThrow(IllegalStateException::new), logger));
        this.keyStoreManager.init();
        if (KeyStore.getInstance() instanceof ModifiableKeyStore) {
            throw new IllegalStateException();
        }
        KeyStore.replaceKeyStore(this, logger);
    }

    private ModifiableKeyStore(Path keyStore, UpgLogger logger, boolean printLoadingMsg) throws CommonException {
        super(keyStore, logger, printLoadingMsg);
        // On load, the manager converts a keystore holding the AUTOUPGRADE.TDE_SEPS alias to a
        // user keystore.
        if (this.hasAlias("AUTOUPGRADE.TDE_SEPS")) {
            keyStoreManager.convertToUserKeyStore();
        }
    }

    public static ModifiableKeyStore newInstanceForExistingKeystore(Path keyStore, UpgLogger logger) throws CommonException {
        return new ModifiableKeyStore(keyStore, logger, true);
    }

    public static ModifiableKeyStore newInstanceForEmptyKeystore(UpgLogger logger) throws CommonException {
        return new ModifiableKeyStore(logger);
    }

    public KeyStoreManager getKeyStoreManager() {
        return keyStoreManager;
    }
}
