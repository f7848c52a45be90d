/*
 * Post-upgrade step that runs RaiseCompatible only when the configuration asks to raise
 * compatible, and keeps the outcome as its details text. A failed raise is logged as a warning and
 * not thrown, so the step itself does not fail.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that writes the raised compatible into the after-upgrade pfile, when the
 * configuration asks for it, before the final spfile is created from that pfile.
 */
public class UpdateCompatibleAfterPfile extends BackBone implements PostUpgradeStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Stays empty until executeStep runs. Afterwards it holds the English NONE text, the raiser's
     * error message, or the success text with the new version.
     */
    private String result = "";

    public UpdateCompatibleAfterPfile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        if (!uc.isRaiseCompatible()) {
            result = lang.entxt("NONE");
            return;
        }
        RaiseCompatible compatible = new RaiseCompatible(uc, logger);
        if (!compatible.raiseCompatible()) {
            result = compatible.getErrorMsg();
            logger.warn(result);
        } else {
            result = lang.entxt("COMPA_SUCCESS", uc.getRaiseCompatibleVersion());
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("UCAP_MSG");
    }

    @Override
    public String getDetails() {
        // Both detail methods return this same text.
        return result;
    }

    @Override
    public String getENDetails() {
        return result;
    }
}
