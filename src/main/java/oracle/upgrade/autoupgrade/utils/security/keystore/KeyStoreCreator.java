package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;

/**
 * Abstract class - all the goals of the different implementations is to create new KeyStore instances.
 *
 * Provide various checks for the upper abstract class.
 *
 * @param <GEAR> KeyStore Command object with abstract internal
 */
public abstract class KeyStoreCreator<GEAR extends CommonGear<?, ?, ?, ?>> {

    /**
     * Gear supplying the keystore path, deploy mode, logger and console flag.
     */
    protected final GEAR gear;

    /**
     * Will be NULL if no KeyStore has been supplied
     */
    protected final Path keyStore;

    protected final DeployMode deployMode;

    protected final UpgLogger logger;

    protected final Language lang = Language.getInstance();

    /**
     * Both flags are computed once in the constructor. Files created or removed later are not
     * reflected in them.
     */
    protected final boolean eWalletFileExists;

    protected final boolean cWalletFileExists;

    protected KeyStore instance = null;

    /**
     * Reads everything from the gear once; with no keystore path, both wallet flags are false.
     */
    public KeyStoreCreator(GEAR gear) {
        this.gear = gear;
        this.keyStore = gear.getKeyStore().orElse(null);
        this.deployMode = gear.getDeployMode();
        this.logger = gear.getLogger();
        this.eWalletFileExists = this.keyStore != null && Files.exists(WalletFile.EWALLET.getFileName(this.keyStore.toString()));
        this.cWalletFileExists = this.keyStore != null && Files.exists(WalletFile.CWALLET.getFileName(this.keyStore.toString()));
    }

    /**
     * Create the KeyStore according to the context
     *
     * @return a KeyStore instance
     * @throws CommonException cannot create the KeyStore instance
     */
    public abstract KeyStore create() throws CommonException;

    /**
     * Without a console, an existing password KeyStore must also have an auto-login file
     */
    protected final void noConsoleMustBeAutoLogin() {
        // Only a password-protected wallet without cwallet.sso is rejected. An empty directory, or
        // one that has cwallet.sso, passes. Without a console, no password could be prompted for.
        if( this.eWalletFileExists && !this.cWalletFileExists && !gear.isConsole() ) {
            final String utilityName = BootSettings.utilityName.get();
            this.logger.errorBoth("KS_NO_AUTO_LOGIN", utilityName);
            throw new ConfigurationError(this.lang.txt("KS_NO_AUTO_LOGIN", utilityName));
        }
    }

}
