package oracle.commonx.config.links;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE106;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

/**
 * A linked list handler that will load the key store if required.
 *
 * @param <GEAR> extension of @see CommonGear
 */
public class LoadKeyStore<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    private final Language lang = Language.getInstance();
    private final String utilityName = BootSettings.utilityName.get();
    private final boolean phaseOne;

    public LoadKeyStore(final boolean phaseOne) {
        this.phaseOne = phaseOne;
    }

    @Override
    public void process(final GEAR gear) {

        final UpgLogger logger = gear.getLogger();

        // Phase one runs only on the first execution. Phase two runs on later executions, or on
        // any execution whose gear needs a key store reset.
        final boolean skipPhaseOne = phaseOne && !gear.isFirstExecution();
        final boolean skipPhaseTwo = !phaseOne && phaseTwoCheck(gear);

        if (skipPhaseOne || skipPhaseTwo) {
            logger.info(lang.entxt("SKIP", this.getClass().getName()));
            nextLink(gear);
            return;
        }

        try {
            KeyStore.setKeyStore(gear);
        } catch (final TDE106 e) {
            logger.errorBoth(e, "LKS_SAVE_FAIL", utilityName, e.getMessage());
            throw new ConfigurationError(lang.txt("LKS_SAVE_FAIL", utilityName, e.getMessage()), e);
        } catch (final CommonException e) {
            logger.errorBoth(e, "LKS_LOAD_FAIL", utilityName, e.getMessage());
            throw new ConfigurationError(lang.txt("LKS_LOAD_FAIL", utilityName, e.getMessage()), e);
        }
        nextLink(gear);
    }

    /**
     * Resets the key store if the gear requires it; otherwise phase two is skipped on the first execution.
     *
     * @param gear reference to the CommonGear
     * @return true if phase two is to be skipped
     */
    private boolean phaseTwoCheck(final GEAR gear) {
        // Resetting has a side effect even when called only as a check: the key store is reset and
        // phase two is forced to run.
        if (gear.keyStoreResetRequired()) {
            KeyStore.reset();
            return false;
        }
        return gear.isFirstExecution();
    }
}
