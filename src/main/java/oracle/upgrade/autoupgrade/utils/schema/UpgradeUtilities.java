package oracle.upgrade.autoupgrade.utils.schema;

import java.util.List;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.COM109;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * File helpers of a job that log what they read and write.
 */
public class UpgradeUtilities {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;

    public UpgradeUtilities(final UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * @return the lines of the file
     * @throws COM103 when the file cannot be read
     */
    public List<String> autoReadFileToAry(final String file) throws COM103 {
        final List<String> lines = Utilities.readFileToAry(file);
        // The line count is logged only after a successful read.
        logger.info(lang.entxt("UU_FILE_READ", file, lines.size()));
        return lines;
    }

    /**
     * Writes the lines to the file, replacing what it held.
     *
     * @throws AutoUpgException when the file cannot be written
     */
    public void autoWriteAryToFile(final List<String> lines, final String file) throws AutoUpgException {
        try {
            Utilities.writeAryToFile(lines, file);
        } catch (COM109 e) {
            // A COM109 becomes an AutoUpgException, so the written message below appears only
            // after a write that succeeded.
            throw AutoUpgException.convertToUpgrade(e);
        }
        logger.info(lang.entxt("UU_FILE_WRITTEN", file, lines.size()));
    }
}
