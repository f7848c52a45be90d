package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE104;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;

/**
 * A keystore opened only through its auto-login file cwallet.sso, e.g. the keystore of a database
 * that holds the TDE password under its SEPS alias; no password is ever asked for.
 */
public class AutoLoginKeystore extends PopulatedKeyStore {

    /**
     * @throws AutoUpgException when the directory has no cwallet.sso or it cannot be opened
     */
    public AutoLoginKeystore(final Path keyStore, final UpgLogger logger) throws AutoUpgException {
        super(new KeyStoreManager(keyStore, logger));
        try {
            // The file is checked first so that a missing file is reported as TDE104 with the
            // cwallet.sso path.
            if (!keyStoreManager.isCwalletFileExists()) {
                throw new TDE104(new NoSuchFileException(WalletFile.CWALLET.getFileName(keyStore.toString()).toString()));
            }
            // No password is passed, so the keystore must open from cwallet.sso alone.
            keyStoreManager.load(false, null);
        } catch (final CommonException e) {
            throw AutoUpgException.convertToUpgrade(e);
        }
    }
}
