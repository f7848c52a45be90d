/*
 * Handles the password-loading mode. It needs a key store path, runs the interactive
 * PasswordConsole on that path, and then always ends startup by throwing BootStopRequest, so no
 * later link runs in this mode. Console errors are logged and rethrown as ConfigurationError. When
 * the flag is off it logs the skip and hands the gear on.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordConsole;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordConsoleUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class LoadPassword extends CLILink {
    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        PasswordConsoleUtils utils = new PasswordConsoleUtils(logger);
        if (!gear.isLoadPassword()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        Optional<Path> keyStoreO = gear.getKeyStore();
        // A missing path fails with LP_NO_DIR before anything is printed.
        if (!keyStoreO.isPresent()) {
            throw new ConfigurationError(lang.txt("LP_NO_DIR"));
        }
        StdUtil.println();
        utils.printToScreenAndLog("LP_STARTING");
        try {
            new PasswordConsole(keyStoreO.get(), logger).runKeyStoreConsole();
        } catch (AutoUpgException | IOException e) {
            logger.errorBoth(e, "LP_FATAL_ERROR", e.getMessage());
            throw new ConfigurationError(lang.txt("LP_FATAL_ERROR", e.getMessage()), e);
        }
        StdUtil.println();
        utils.printToScreenAndLog("LP_DONE");
        // Thrown even after a successful console session, so this mode never reaches nextLink.
        throw new BootStopRequest();
    }
}
