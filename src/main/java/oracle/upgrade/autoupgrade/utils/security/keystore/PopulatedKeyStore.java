package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE100;
import oracle.commonx.logger.UpgLogger;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.internal.OracleSecretStoreHelper;

/**
 * A keystore read from its wallet files, cwallet.sso through auto-login when it exists, otherwise
 * ewallet.p12 with its password. The secrets are read from the wallet of its KeyStoreManager
 * whenever they are used, so changes made through the manager are seen at once.
 */
public class PopulatedKeyStore extends KeyStore {

    protected final KeyStoreManager keyStoreManager;

    /**
     * Wraps a manager whose wallet is loaded by the caller.
     */
    PopulatedKeyStore(final KeyStoreManager keyStoreManager) {
        this.keyStoreManager = keyStoreManager;
    }

    /**
     * Loads the wallet in the directory; without auto-login the user is asked for its password.
     */
    public PopulatedKeyStore(final Path keyStore, final UpgLogger logger, final boolean printLoadingMsg) throws CommonException {
        this(keyStore, logger, printLoadingMsg, null);
    }

    private PopulatedKeyStore(final Path keyStore, final UpgLogger logger, final boolean printLoadingMsg, final char[] pw)
            throws CommonException {
        // The manager is built first, and its wallet loaded right after. A null pw means the user
        // is asked when there is no auto-login.
        this(new KeyStoreManager(keyStore, logger));
        keyStoreManager.load(printLoadingMsg, pw);
    }

    /**
     * Loads the wallet in the directory, through auto-login when it has cwallet.sso, otherwise with
     * the given password, which is cleared afterwards.
     */
    public static PopulatedKeyStore useAutoLoginIfAvailable(final Path keyStore, final UpgLogger logger, final char[] pw)
            throws CommonException {
        return new PopulatedKeyStore(keyStore, logger, false, pw);
    }

    private OracleSecretStore getSecretStore() throws TDE100 {
        try {
            // The wallet is fetched again on each use, so secrets added or deleted through the
            // manager are seen. I/O failures surface as TDE100.
            return keyStoreManager.getOracleWallet().getSecretStore();
        } catch (final IOException e) {
            throw new TDE100(e);
        }
    }

    @Override
    public boolean hasAlias(final String alias) throws CommonException {
        return keyStoreManager.hasAlias(alias);
    }

    /**
     * The consumer receives null when the alias is null or absent; the password is cleared after use.
     */
    @Override
    public void usePassword(final PasswordConsumer consumer, final String alias) throws CommonException {
        // A null alias gives the consumer null without touching the secret store.
        final char[] password = alias == null ? null : getSecretStore().getSecret(alias);
        try {
            consumer.usePassword(password);
        } finally {
            // The password is cleared in finally, even when the consumer throws. A consumer that
            // needs it later must copy it.
            CommonTDEUtils.clearCharArray(password);
        }
    }

    @Override
    public boolean hasCredentials(final String cMap, final String cKey) throws CommonException {
        return keyStoreManager.hasCredentials(cMap, cKey);
    }

    /**
     * The consumer receives the user name and the password, both null when the credential is absent.
     */
    @Override
    public void useCredentials(final CredentialConsumer consumer, final String cMap, final String cKey) throws CommonException {
        final OracleSecretStore store = getSecretStore();
        // The password sits under an alias derived from the map and key. The user name is read
        // separately below.
        final char[] password = store.getSecret(OracleSecretStoreHelper.createAliasforUserCredential(cMap, cKey));
        try {
            // Reading the user name is inside the try, so the password is cleared even if that
            // read fails.
            consumer.useCredentials(store.getUserName(cMap, cKey), password);
        } finally {
            CommonTDEUtils.clearCharArray(password);
        }
    }

    @Override
    public Optional<Path> getKeyStoreDir() {
        return Optional.of(Paths.get(keyStoreManager.getKeyStoreDir()));
    }

    @Override
    boolean hasBeenLoaded() {
        // Any state past NEW counts as loaded.
        return keyStoreManager.getWalletState() != WalletState.NEW;
    }

    @Override
    public List<String> getAllAliases() throws CommonException {
        return getSecretStore().getAliases();
    }
}
