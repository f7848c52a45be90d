/*
 * Sets the compatible parameter in the after-upgrade parameter file to the configured
 * raise-compatible value. raiseCompatible throws UPG1500 when that file is missing. It returns
 * false with errMsg set when the target version has no default compatible value or the update
 * throws, and returns true otherwise. Callers read the reason afterward through getErrorMsg.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.io.pfile.PFileManager;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1500;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Raise the compatibility after an upgrade is complete
 * 
 */
public class RaiseCompatible {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Starts empty and is set only on a false return; it is never cleared, so a later successful
     * call leaves an earlier message in place.
     */
    private String errMsg = "";

    /**
     * Constructor
     * 
     * @param uc UpgradeConfig object
     * @param logger Upglogger
     */
    public RaiseCompatible(final UpgradeConfig uc, final UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * Raise compatible
     * 
     * @return true if success
     * @throws AutoUpgException if spfile is not found
     */
    public boolean raiseCompatible() throws AutoUpgException {

        logger.info(lang.entxt("START"));
        boolean result = true;

        final String afterUpgPFile = PFileLocation.getAfterPFileLocation(uc);

        // A missing file is signalled by an exception, not by a false return, and the check runs
        // before any parameter manager is created.
        if (!Files.exists(Paths.get(afterUpgPFile))) {
            // Set this exception status and the msg.
            throw (UPG1500) new UPG1500().setStatusErrorMsg(lang.txt("SPFILE_NOT_FOUND"));
        }

        final Path fAfterUpgPFile = PFileLocation.getAfterPFile(uc);
        final PFileManager pfAfterUpgPFile = PFileManager.newSmartInstance(fAfterUpgPFile, logger);

        final String parameterName = "compatible";

        // "N/A" marks a target version without a default compatible value; returning here leaves
        // the file untouched.
        if (UpgradeUtilities.getDefaultCompatible(uc.getTargetVersion()).equals("N/A")) {
            errMsg = lang.entxt("COMPA_FAIL_VERSION", uc.getTargetVersion());
            return false;
        }

        final String parameterValue = uc.getRaiseCompatibleVersion();
        try {
            // When updateParameterValues returns false, the code falls back to addParameterToPFile
            // with the same value.
            if (!pfAfterUpgPFile.updateParameterValues("compatible", parameterValue)) {
                pfAfterUpgPFile.addParameterToPFile("compatible", parameterValue);
            }

            logger.info(lang.entxt("COMPA_SUCCESS", parameterValue));
            logger.info(lang.entxt("END"));

        } catch (Exception e) {
            logger.error(lang.entxt("COMPA_FAIL", e.getMessage()));            
            logger.info(lang.entxt("END"));
            logger.info(lang.entxt("STOP"));

            errMsg = lang.entxt(lang.entxt("COMPA_FAIL", e.getMessage()));
            result = false;
        }

        return result;
    }

    /**
     * Get error message
     * @return errMsg String error message
     */
    public String getErrorMsg() {
        return errMsg;
    }
}
