/*
 * Creates a new key store from the gear when the run is not loading passwords, and turns any
 * failure into a ConfigurationError that keeps the cause.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.errors.TDE106;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class LoadKeyStore extends CLILink {
    final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        // Password-loading runs are handled by LoadPassword, which checks the same flag the
        // opposite way.
        if (gear.isLoadPassword()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        try {
            KeyStore.initNewKeyStore(gear);
        } catch (TDE106 e) {
            logger.errorBoth(e, "LKS_SAVE_FAIL", e.getMessage());
            throw new ConfigurationError(lang.txt("LKS_SAVE_FAIL", e.getMessage()), e);
        } catch (AutoUpgException e) {
            logger.errorBoth(e, "LKS_LOAD_FAIL", e.getMessage());
            throw new ConfigurationError(lang.txt("LKS_LOAD_FAIL", e.getMessage()), e);
        }
        nextLink(gear);
    }
}
