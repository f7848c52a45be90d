package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.config.CommonGear;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * This class provides a facade for the creation and use of the Oracle Wallet
 * where the passwords for TDE are being managed.
 *
 * KeyStore.setKeyStore is responsible for creating the KeyStore instance.
 *
 * At runtime, KeyStore.usePassword allows for access to the password contained inside the KeyStore file
 * KeyStore.useCredentials allows for access to a credential (i.e. a password associated to a user name)
 */
public abstract class KeyStore {

    /**
     * The single process-wide facade. It stays null until setKeyStore or replaceKeyStore runs, and
     * no synchronization guards it.
     */
    private static KeyStore instance = null;


    /**
     * Package-private so that only implementations in this package can extend the facade.
     */
    KeyStore() {
        // Reduce visibility
    }

    /**
     * This method returns the internal instance of the KeyStore facade,
     * @return the facade
     */
    public static KeyStore getInstance() {
        // Fails fast with a NullPointerException if called before setKeyStore; check
        // isKeyStoreDefined first when the order is not guaranteed.
        return Objects.requireNonNull(instance);
    }

    /**
     * Returns true if an instance has been set
     */
    public static boolean isKeyStoreDefined() {
        return instance != null;
    }

    /**
     * Creates the KeyStore instance using the creator supplied by the gear.
     *
     * @param commonGear the gear supplying the KeyStore creator and the logger
     * @throws CommonException exception is thrown if it as not been possible to either create or load correctly the KeyStore file.
     * @throws IllegalStateException thrown if this method is called twice.
     */
    public static void setKeyStore(final CommonGear<?, ?, ?, ?> commonGear) throws CommonException {
        // Only one creation is allowed per process; use replaceKeyStore or reset to swap the
        // instance.
        if( instance != null ) throw new IllegalStateException();

        // The creator must return a non-null instance, because the next line dereferences it to
        // log its class.
        instance = commonGear.getKeyStoreCreator().get();
        commonGear.getLogger().info(Language.getInstance().entxt("KS_TYPE", Utilities.getClassName(instance.getClass())));
    }

    /**
     * Replaces the current KeyStore instance.
     *
     * @param keyStore the new KeyStore instance
     * @param logger Logger instace
     */
    public static void replaceKeyStore(final KeyStore keyStore, final UpgLogger logger) {
        // Unlike setKeyStore, this never throws when an instance already exists.
        reset();
        instance = keyStore;
        // A null keyStore would fail here with a NullPointerException, after the old instance has
        // already been cleared.
        logger.info(Language.getInstance().entxt("KS_TYPE", Utilities.getClassName(instance.getClass())));
    }

    /**
     * Clears the current KeyStore instance
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Check if an alias exists
     *
     * @param alias alias to lookup
     * @return true if the alias exists
     * @throws CommonException cannot lookup alias
     */
    public abstract boolean hasAlias(final String alias) throws CommonException;

    /**
     * Use a password contained inside the cwallet.sso or inside ewallet.p12 file
     *
     * @param consumer a Consumer consuming the password
     * @param alias the alias in the key store whose password should be retrieved
     */
    public abstract void usePassword(final PasswordConsumer consumer, final String alias) throws CommonException;

    /**
     * Check if a credential (i.e. user name and password) exists
     *
     * @param username user name of the credential
     * @param key Key of the credential
     * @return true is the credential exists
     * @throws CommonException cannot lookup credential
     */
    public abstract boolean hasCredentials(final String username, final String key) throws CommonException;

    /**
     * Use a credential (i.e. user name and password) contained inside the cwallet.sso or ewallet.p12 file
     *
     * @param consumer a biConsumer consuming the username and the password as separate arguments
     * @param username user name of the credential with the password to be retrieved
     * @param key Key of credential
     */
    public abstract void useCredentials(final CredentialConsumer consumer, final String username, final String key) throws CommonException;

    /**
     * Extract directory of the KeyStore
     *
     * @return either EMPTY or PRESENT
     */
    public abstract Optional<Path> getKeyStoreDir();

    /**
     * @return true if the KeyStore has been loaded from its file
     */
    abstract boolean hasBeenLoaded();

    /**
     * Extract the list of all aliases that contain passwords
     *
     * @return a list of all keystore alias found
     * @throws CommonException throws when aliases cannot be extracted
     */
    public abstract List<String> getAllAliases() throws CommonException;
}
