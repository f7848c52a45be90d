package oracle.commonx.utils.wallet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;
import oracle.upgrade.autoupgrade.utils.security.keystore.AutoLoginKeystore;
import oracle.commons.context.Constants;
import oracle.commonx.helpers.AnyFile;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.utils.wallet.SqlNetFile;
import oracle.upgrade.autoupgrade.utils.wallet.SqlnetParam;

/**
 * Gathers information related to the Database / PDB KeyStore (TDE + non TDE). This class should not perform database
 * queries directly, only manipulate the data gathered elsewhere.
 */
public class KeyStoreDetails implements Serializable {

    private static final long serialVersionUID = -2030824423576834031L;
    private static final Language lang = Language.getInstance();

    private final String walletDir;
    private final WrlType wrlType;
    private final WalletType walletType;
    private final WalletStatus walletStatus;
    private final KeystoreMode keystoreMode;
    private final boolean cwalletFileExists;
    private final boolean ewalletFileExists;
    private final String version;
    /**
     * Not serialized, so getEnv returns null on a deserialized copy.
     */
    private final transient ExecutionEnv env;

    /**
     * Not serialized. readObject replaces it with a non-logging logger.
     */
    private transient UpgLogger logger;


    /**
     * @param queryResult the query result we are constructing the Java Object for.
     */
    KeyStoreDetails(final ExecutionEnv env, final String queryResult, final UpgLogger logger,
                    final String version, final String conName, final String cdbRootDir) {

        this.logger = logger;
        logger.info(lang.entxt("KS_QUERY_RESULTS_RAW", queryResult, conName, cdbRootDir));

        // WRL_Parameter  WRL_Type  Status  WALLET_TYPE  KeystoreMode
        // -------------  --------  ------  -----------  ------------
        //      /data        FILE    OPEN    AUTOLOGIN   NONE

        final String[] parts = queryResult.split("#", -1);
        // The limit of -1 keeps trailing empty fields, so "a#b#c#d#" still gives 5 parts with the
        // last one empty. A '#' inside any value changes the count and throws.
        if (parts.length != 5) {
            // there should be always 5, this should be unreachable.
            throw new IllegalStateException();
        }

        logger.info(lang.entxt("KS_QUERY_RESULTS", parts[0], parts[1], parts[2], parts[3], parts[4]));

        this.env = env;

        // A blank first field falls back to the root container's directory when one was given. A
        // blank field with a null cdbRootDir is kept as it is.
        final String rawDir = parts[0].trim().equals("") && cdbRootDir != null ? cdbRootDir : parts[0];
        // '$' references are expanded first. On Windows, '%...%' references in the result are then
        // expanded as well.
        final String walletDirTmp = env.replaceWithEnv(rawDir, '$', null);
        this.walletDir = Constants.IS_WINDOWS
                         ? env.replaceWithEnv(walletDirTmp, '%', '%')
                         : walletDirTmp;
        logger.info(lang.entxt("WALLET_ENV_REPLACEMENT", rawDir, walletDir));

        this.wrlType = WrlType.getEnumFromValue(parts[1]);
        this.walletStatus = WalletStatus.getEnumFromValue(parts[2]);
        this.walletType = WalletType.getEnumFromValue(parts[3]);
        this.keystoreMode = KeystoreMode.getEnumFromValue(parts[4]);

        final AnyFile cwalletPath = WalletFile.CWALLET.getAnyFile(this.walletDir, env, logger);
        final AnyFile ewalletPath = WalletFile.EWALLET.getAnyFile(this.walletDir, env, logger);

        // Check if files exist where required
        switch (this.wrlType) {
            // Only FILE and ASM roots have their files checked. Other types count both files as
            // present.
            case FILE:
            case ASM: {
                this.cwalletFileExists = AnyFile.exists(cwalletPath);
                this.ewalletFileExists = AnyFile.exists(ewalletPath);
                break;
            }
            default: {
                // We are not checking for the presence of OCI and others, only for files
                this.cwalletFileExists = true;
                this.ewalletFileExists = true;
                break;
            }
        }

        this.version = version;
    }

    public WalletStatus getWalletStatus() {
        return this.walletStatus;
    }

    public WalletType getInMemoryWalletType() {
        return this.walletType;
    }

    /**
     * Gets the keystore type.
     * <p>
     * The status is derived from the wallet root type, the presence of the wallet files and, for an unknown wallet
     * root type, the in-memory wallet type.
     *
     * @return return the type derived from the value.
     */
    public KeyStoreStatus getDerivedStatus() {
        // FILE and ASM with neither file give NO_FILES, and with only ewallet give
        // PASSWORD_KEYSTORE. Otherwise FILE depends on whether the auto-login keystore opens,
        // while ASM is always auto-login. This is recomputed on every call, so FILE wallets are
        // opened from disk each time.
        switch (this.wrlType) {
            case FILE:
            case ASM: {
                // only file and ASM has prefix checks
                if (!this.ewalletFileExists && !this.cwalletFileExists) {
                    return KeyStoreStatus.NO_FILES;
                }

                if (this.ewalletFileExists && !this.cwalletFileExists) {
                    return KeyStoreStatus.PASSWORD_KEYSTORE;
                }

                if (this.wrlType == WrlType.FILE) {

                    // We can now be either password or autologin.
                    try {
                        // The keystore is opened only to test it, and the instance is discarded.
                        new AutoLoginKeystore(Paths.get(this.walletDir), this.logger);
                        return KeyStoreStatus.AUTOLOGIN_KEYSTORE;
                    } catch (AutoUpgException e) {
                        // The auto-login keystore could not be opened.
                        // We will default to password keystore then.
                        return KeyStoreStatus.PASSWORD_KEYSTORE;
                    }
                }

                // ASM is assumed to be autologin.
                return KeyStoreStatus.AUTOLOGIN_KEYSTORE;
            }
            case UNKNOWN: {
                return this.walletType.isAutoLogin()
                        ? KeyStoreStatus.AUTOLOGIN_KEYSTORE
                        : KeyStoreStatus.UNSUPPORTED_TYPE;
            }
            default: {
                return KeyStoreStatus.UNSUPPORTED_TYPE;
            }
        }
    }

    public String getWalletDir() {
        return this.walletDir;
    }

    public WrlType getWrlType() {
        return this.wrlType;
    }

    public boolean isEwalletFileExists() {
        return this.ewalletFileExists;
    }

    public KeystoreMode getKeystoreMode() {
        return this.keystoreMode;
    }

    public ExecutionEnv getEnv() {
        return this.env;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * True only when WALLET_LOCATION is defined and ENCRYPTION_WALLET_LOCATION is not. The
     * override flag is only logged.
     */
    public boolean isAuthOnlyCase() {
        final SqlNetFile sqlNetFile = SqlNetFile.getNewInstance(this.env, this.logger);

        final boolean hasWalletOverride = sqlNetFile.getDefinition(SqlnetParam.SQLNET_WALLET_OVERRIDE) != null;
        final boolean hasWalletLocation = sqlNetFile.getDefinition(SqlnetParam.WALLET_LOCATION) != null;
        final boolean hasEncryptedWalletLocation = sqlNetFile.getDefinition(SqlnetParam.ENCRYPTION_WALLET_LOCATION) != null;

        this.logger.info(lang.entxt("LOG_THREE_VALUES", hasWalletOverride, hasWalletLocation, hasEncryptedWalletLocation));
        return hasWalletLocation && ! hasEncryptedWalletLocation;
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // Only the logger is restored; env stays null.
        this.logger = Utilities.getNoLoggingLogger();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    @Override
    public String toString() {
        // Calls getDerivedStatus, so printing a FILE wallet opens its auto-login keystore.
        return "KeyStoreDetails{" + "walletDir='" + this.walletDir + '\'' + ", wrlType=" + this.wrlType + ", walletType=" + this.walletType + ", walletStatus=" + this.walletStatus + ", keystoreMode=" + this.keystoreMode + ", ewalletFileExists=" + this.ewalletFileExists + ", cwalletFileExists=" + this.cwalletFileExists + ", version='" + this.version + '\'' + ", getDerivedStatus()=" + this.getDerivedStatus() + '}';
    }
}
