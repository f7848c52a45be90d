package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.boot.BootSettings;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE100;
import oracle.commons.utils.errors.TDE103;
import oracle.commons.utils.errors.TDE104;
import oracle.commons.utils.errors.TDE105;
import oracle.commons.utils.errors.TDE106;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;
import oracle.security.pki.exception.MaxRetryException;
import oracle.security.pki.internal.OracleSecretStoreHelper;
import oracle.security.pki.textui.OraclePKIGenFunc;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;

/**
 * Loads, creates and edits the Oracle Wallet holding the passwords. Changes stay in memory and
 * reach disk only through save, which isDirty tracks.
 */
public class KeyStoreManager {

    /**
     * object that encapsulates the Oracle Wallet API
     */
    private OracleWallet oracleWallet = new OracleWallet();

    private final String keyStoreDir;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    private final Path ewalletFile;
    private final Path cwalletFile;
    private final CommonPasswordConsoleUtils utils;
    private final boolean autoCreation;
    private final String utilityName = BootSettings.utilityName.get();

    private WalletState walletState = WalletState.NEW;

    /**
     * true when KeyStore does not match the backup file until the save method is called
     */
    private boolean isDirty = false;

    /**
     * True if an existing KeyStore has been replaced by a newly created one
     */
    private boolean keystoreWasConverted = false;


    /**
     * Package-private and mutable so that the password prompts can be replaced, for example when
     * there is no interactive console.
     */
    static KeystorePasswordSupplier<char[]> newWalletPassword = OraclePKIGenFunc::getCreatePassword;
    static KeystorePasswordSupplier<char[]> existingWalletPassword = () -> OraclePKIGenFunc.getPassword("WALLET_PASSWORD_PROMPT");
    static KeystorePasswordSupplier<char[]> newSecretPassword = OraclePKIGenFunc::getSecret;

    /**
     * Constructor of the KeyStoreManager
     * @param keyStore Directory of the keyStore supplied by the user
     * @param logger Logger instance
     */
    KeyStoreManager(final Path keyStore, final UpgLogger logger) {
        // Interactive mode: the user is prompted for a new wallet password instead of one being
        // generated.
        this(keyStore, logger, false);
    }

    KeyStoreManager(final Path keyStore, final UpgLogger logger, final boolean autoCreation) {
        this.keyStoreDir =  keyStore.toString();
        this.logger = logger;
        this.autoCreation = autoCreation;
        // With automatic creation, console prompting is turned off.
        this.utils = new CommonPasswordConsoleUtils(logger, !autoCreation);
        this.ewalletFile = WalletFile.EWALLET.getFileName(this.keyStoreDir);
        this.cwalletFile = WalletFile.CWALLET.getFileName(this.keyStoreDir);
    }

    OracleWallet getOracleWallet() {
        return oracleWallet;
    }

    String getKeyStoreDir() {
        return keyStoreDir;
    }

    /**
     * Before using the KeyStore the init method must be executed to load or create the KeyStore
     *
     * @throws CommonException when the KeyStore cannot be loaded or created
     */
    void init() throws CommonException {

        // Only ewallet.p12 decides whether a wallet exists; a lone cwallet.sso leads to creating a
        // new wallet.
        if (Files.exists(ewalletFile)) {
            load(true, null);

            // This alias marks a wallet that must be converted: its secrets are copied into a new
            // password wallet.
            if( hasAlias(KeyStoreConstants.AUTOUPGRADE_SEPS_ALIAS) ) {
                convertToUserKeyStore();
            }

        }
        else {
            createWallet();
        }
    }

    /**
     * Creation of the Oracle Wallet
     * @throws TDE103 if this is not possible
     */
    private void createWallet() throws TDE103 {
        // A wallet that is no longer NEW means an existing KeyStore is being converted
        keystoreWasConverted = walletState != WalletState.NEW;
        // Converted means the old state was carried over before this call; only
        // convertToUserKeyStore does that.
        if( keystoreWasConverted ) {
            utils.printToScreenAndLog("KSM_UPDATE_KEYSTORE", this.utilityName);
        }
        else if( autoCreation ) {
            utils.printToScreenAndLog("KSM_CREATE_KEYSTORE_DEFAULT", this.utilityName);
        }
        else {
            utils.printToScreenAndLog("KSM_CREATE_KEYSTORE", this.utilityName);
        }

        char[] m_cPwdA  = null;

        try {
            // Automatic creation generates a 128-length password without prompting; otherwise the
            // user is asked for one. The password is never stored, so an auto-created wallet is
            // usable only through auto-login once saved.
            m_cPwdA = autoCreation ? utils.systemGeneratedPassword((short) 128) : newWalletPassword.get();
            this.oracleWallet.create(m_cPwdA);
            this.walletState = WalletState.PASSWORD;
            // The new wallet exists only in memory until save writes it.
            this.isDirty = true;
            utils.printToScreenAndLog( keystoreWasConverted ? "KSM_SUCCESSFULLY_UPDATED" : "KSM_SUCCESSFULLY_CREATED", this.utilityName);
        } catch (final IOException | MaxRetryException e) {
            throw new TDE103(e);
        }
        finally {
            // Wipes the password even when creation fails; clearCharArray receives null if the
            // supplier threw.
            CommonTDEUtils.clearCharArray(m_cPwdA);
        }
    }

    /**
     * load the KeyStore file
     *
     * @param printLoadingMsg Should I print to the console the KSM_LOADING_EXISTING_KEYSTORE message
     * @param pw a pw supplied by the operator
     * @throws TDE104 exception is thrown when problems have been encountered while the opening a sso file
     * @throws TDE105 exception is thrown when problems have been encountered while the opening a p12 file
     */
    void load(final boolean printLoadingMsg, final char[] pw) throws TDE104, TDE105 {

        if (printLoadingMsg)
            utils.printToScreenAndLog("KSM_LOADING_EXISTING_KEYSTORE", utilityName);

        // Auto-login is preferred whenever cwallet.sso exists, even if a password was supplied.
        // That leaves the state AUTO_LOGIN, so later edits will ask for the password.
        if( isCwalletFileExists() ) {
            try {
                this.oracleWallet.open(keyStoreDir, null);
                this.walletState = WalletState.AUTO_LOGIN;
            } catch (final IOException e) {
                throw new TDE104(e);
            }
        }
        else {
            loadWithPassword(pw);
        }

        if (printLoadingMsg)
            utils.printToScreenAndLog("KSM_SUCCESSFULLY_LOADED", utilityName);
    }

    /**
     * Open the Oracle Wallet with the supplied password, or ask the user for one
     *
     * @throws TDE105 exception is thrown when problems have been encountered while the opening a ewallet.p12 file
     */
    private void loadWithPassword(final char[] pw) throws TDE105 {
        // Gives the user three attempts in total for a wrong password; any other I/O failure ends
        // at once with TDE105.
        int tryCount = 0;

        while (true) {
            try {
                char[] m_cPwdA = null;

                try {
                    // A supplied pw is also cleared in finally, so the caller's array is wiped
                    // after one use. If that password is wrong, the retry reopens with the emptied
                    // array and does not prompt.
                    m_cPwdA = pw != null ? pw : existingWalletPassword.get();
                    this.oracleWallet.open(keyStoreDir, m_cPwdA);
                    this.walletState = WalletState.PASSWORD;
                }
                finally {
                    CommonTDEUtils.clearCharArray(m_cPwdA);
                }

                break;
            } catch (final MaxRetryException e) {
                throw new TDE105(e);
            } catch (IOException e) {
                if (utils.isInvalidPasswordException(e)) {
                    if (++tryCount < 3) { // try again
                        StdUtil.println();
                        utils.printToScreenAndLog("KSM_WRONG_PASSWORD", utilityName);
                    }
                    else {
                        logger.warnBoth("KSM_FAILED_LOAD_KEYSTORE", this.utilityName);
                        StdUtil.println("");
                        throw new ConfigurationError(this.lang.txt("KSM_FAILED_LOAD_KEYSTORE", this.utilityName));
                    }
                }
                else {
                    throw new TDE105(e);
                }
            }
        }
    }

    /**
     * Create the new user KeyStore from an original KeyStore
     *
     * @throws CommonException exception is thrown when keys cannot be added to the new KeyStore
     */
    void convertToUserKeyStore() throws CommonException {
        // The old wallet is moved into a separate manager so it can still be read after this
        // instance switches to a new, empty wallet.
        KeyStoreManager currentKeyStoreManager = new KeyStoreManager(Paths.get(this.keyStoreDir), this.logger);
        currentKeyStoreManager.oracleWallet = this.oracleWallet;
        currentKeyStoreManager.walletState = this.walletState;

        this.oracleWallet = new OracleWallet();
        // Runs while walletState is still the old loaded state, so createWallet reports a
        // conversion and sets keystoreWasConverted.
        createWallet();

        final PopulatedKeyStore currentKeyStore = new PopulatedKeyStore(currentKeyStoreManager);

        for(final String alias : currentKeyStore.getAllAliases()) {
            // Copies every secret, including the marker alias, which is removed just below. The pw
            // array may be cleared by the source after the lambda returns, and the supplier is
            // read right away inside addAlias.
            currentKeyStore.usePassword(pw -> addAlias(alias, () -> pw), alias);
        }

        deleteAlias(KeyStoreConstants.AUTOUPGRADE_SEPS_ALIAS);
    }

    /**
     * Save the key store by
     * - saving the key store in a p12, proprietary format
     * - (OPTIONALLY - based on the user's answer read from the reader) saving the SSO to create the auto_login
     *
     * @throws TDE100 exception is thrown when problems have been encountered while S/MIME encrypting the passwords
     * @throws TDE105 exception is thrown when problems have been encountered while the opening a ewallet.p12 file
     * @throws TDE106 exception is thrown when problems have been encountered while the saving a p12 file
     */
    void save(final BufferedReader br) throws TDE100, TDE105, TDE106 {
        logger.info(lang.entxt("START"));

        // Saving needs the password-opened wallet; an auto-login wallet leads to a password prompt
        // first.
        this.passwordWalletRequired();

        try {
            this.oracleWallet.saveAs(this.keyStoreDir);

            // The user is asked about auto-login when no SSO exists yet, or after a conversion.
            // Otherwise the existing SSO is left untouched.
            final boolean promptForAutoLogin = !isCwalletFileExists() || keystoreWasConverted;
            if( promptForAutoLogin && utils.getYesNo(lang.txt("KSM_AUTO_LOGIN_PROMPT", utilityName) + " ", br) ) {
                this.oracleWallet.saveLSSO();
            }
            else {
                // A converted wallet whose auto-login was refused has its old SSO deleted, so the
                // old wallet cannot still open without a password.
                if( keystoreWasConverted ) { // from unprotected to protected
                    deleteAutoLoginSSO();
                    keystoreWasConverted = false;
                }
            }
        } catch (IOException e) {
            throw new TDE106(e);
        }

        // Reached only when the write succeeded; a TDE106 leaves the manager dirty.
        isDirty = false;

        logger.info(lang.entxt("END"));
    }

    /**
     * Inserts an alias inside the Oracle Wallet
     *
     * @param keystoreAlias Alias to insert
     * @throws TDE100 exception is thrown when problems have been encountered while S/MIME encrypting the passwords
     * @throws TDE105 exception is thrown when problems have been encountered while the opening a ewallet.p12 file
     */
    void addAlias(final String keystoreAlias) throws TDE100, TDE105 {
        addAlias(keystoreAlias, newSecretPassword);
    }

    /**
     * The supplier is called after the password check, so the prompt for the wallet password comes
     * before the prompt for the secret.
     */
    void addAlias(final String keystoreAlias, final KeystorePasswordSupplier<char[]> password) throws TDE100, TDE105 {
        logger.info(lang.entxt("START"));

        this.passwordWalletRequired();

        char[] secret  = null;

        try {
            final OracleSecretStore store = oracleWallet.getSecretStore();
            secret = password.get();
            store.setSecret(keystoreAlias, secret);
            oracleWallet.setSecretStore(store);
        } catch (IOException | OracleSecretStoreException | MaxRetryException e) {
            throw new TDE100(e);
        }
        finally {
            // Wipes the secret whether or not storing it succeeded.
            CommonTDEUtils.clearCharArray(secret);
        }

        isDirty = true;

        logger.info(lang.entxt("END"));
    }

    /**
     * Delete an alias from the Oracle Wallet
     *
     * @param keystoreAlias Alias to delete
     * @throws TDE100 exception is thrown when problems have been encountered while S/MIME encrypting the passwords
     * @throws TDE105 exception is thrown when problems have been encountered while the opening the keystore file
     */
    boolean deleteAlias(final String keystoreAlias) throws TDE100, TDE105 {
        logger.info(lang.entxt("START"));

        final boolean aliasFound;

        // Deleting a missing alias returns false without prompting for the password or marking the
        // wallet dirty.
        if( hasAlias(keystoreAlias) ) {
            this.passwordWalletRequired();

            try {
                final OracleSecretStore store = oracleWallet.getSecretStore();
                store.deleteSecret(keystoreAlias);
                oracleWallet.setSecretStore(store);
            } catch (IOException | OracleSecretStoreException e) {
                throw new TDE100(e);
            }

            isDirty = true;
            aliasFound = true;
        }
        else {
            aliasFound = false;
        }

        logger.info(lang.entxt("END"));
        return aliasFound;
    }

    /**
     * Check if an alias exists inside the Oracle Wallet
     *
     * @param keystoreAlias Alias to search for
     * @throws TDE100 if the secret store cannot be read
     */
    boolean hasAlias(final String keystoreAlias) throws TDE100 {
        // A null alias is reported as absent instead of being passed to the secret store.
        if( keystoreAlias == null ) return false;

        try {
            return oracleWallet.getSecretStore().containsAlias(keystoreAlias);
        } catch (OracleSecretStoreException | IOException e) {
            throw new TDE100(e);
        }
    }

    /**
     * Adds a credential (i.e. user name and password) to the KeyStore
     *
     * @param cMap The Credential Map of the credential
     * @param cKey The Credential Key of the credential
     * @param username The user name of the credential
     * @throws TDE100 exception is thrown when problems have been encountered while S/MIME encrypting the passwords
     * @throws TDE105 exception is thrown when problems have been encountered while the opening the keystore file
     */
    void addCredentials(final String cMap, final String cKey, final String username) throws TDE100, TDE105 {
        logger.info(lang.entxt("START"));

        this.passwordWalletRequired();

        char[] secret  = null;

        try {
            final OracleSecretStore store = oracleWallet.getSecretStore();
            secret = newSecretPassword.get();
            // The map and key pair identifies the credential; hasCredentials and deleteCredentials
            // look it up with the same pair.
            store.createUserCredential(cMap, cKey, username, secret);
            oracleWallet.setSecretStore(store);
        } catch (IOException | OracleSecretStoreException | MaxRetryException e) {
            throw new TDE100(e);
        }
        finally {
            CommonTDEUtils.clearCharArray(secret);
        }

        isDirty = true;

        logger.info(lang.entxt("END"));
    }

    /**
     * Delete a credential (i.e. user name and password) from the Oracle Wallet
     *
     * @param cMap the Credential Map to delete
     * @param cKey the credential Key
     * @throws TDE100 exception is thrown when problems have been encountered while S/MIME encrypting the passwords
     * @throws TDE105 exception is thrown when problems have been encountered while the opening the keystore file
     */
    boolean deleteCredentials(final String cMap, final String cKey) throws TDE100, TDE105 {
        logger.info(lang.entxt("START"));

        final boolean aliasFound;

        // A missing credential returns false without prompting or marking the wallet dirty.
        if( hasCredentials(cMap, cKey) ) {
            this.passwordWalletRequired();

            try {
                final OracleSecretStore store = oracleWallet.getSecretStore();
                store.deleteUserCredential(cMap, cKey);
                oracleWallet.setSecretStore(store);
            } catch (IOException | OracleSecretStoreException e) {
                throw new TDE100(e);
            }

            isDirty = true;
            aliasFound = true;
        }
        else {
            aliasFound = false;
        }

        logger.info(lang.entxt("END"));
        return aliasFound;
    }

    /**
     * Check if a credential exists inside the Oracle Wallet
     * @param cMap the Credential Map to search
     * @param cKey the credential Key
     * @throws TDE100 if the secret store cannot be read
     */
    boolean hasCredentials(final String cMap, final String cKey) throws TDE100 {
        // A null map or key is reported as absent.
        if( cMap == null || cKey == null ) return false;

        try {
            final String credentialAlias = OracleSecretStoreHelper.createAliasforUserCredential(cMap, cKey);
            return oracleWallet.getSecretStore().containsAlias(credentialAlias);
        } catch (OracleSecretStoreException | IOException e) {
            throw new TDE100(e);
        }
    }

    /**
     * Any state other than PASSWORD, including NEW, makes the user enter the wallet password. This
     * can throw ConfigurationError after three wrong attempts.
     */
    private void passwordWalletRequired() throws TDE105 {
        // Modifying the KeyStore requires it to be opened with its password, not through auto-login
        if( walletState != WalletState.PASSWORD ) {
            StdUtil.println();
            utils.printToScreenAndLog("KSM_PASSWORD_REQUIRED", utilityName);

            loadWithPassword(null);
            utils.printToScreenAndLog("KSM_CONTINUING");

            StdUtil.println();
        }
    }

    boolean isCwalletFileExists() {
        return Files.exists(cwalletFile);
    }

    /**
     * Logs whether cwallet.sso exists, then needs the password-opened wallet before deleting it.
     */
    private void deleteAutoLoginSSO() throws TDE100, TDE105 {
        logger.info(lang.entxt("KSM_DELETE_SSO", isCwalletFileExists()));

        passwordWalletRequired();

        try {
            this.oracleWallet.deleteSSOWallet();
        } catch (final IOException e) {
            throw new TDE100(e);
        }
    }

    boolean hasBeenModifiedSinceBeingSaved() {
        return isDirty;
    }

    WalletState getWalletState() {
        return walletState;
    }
}
