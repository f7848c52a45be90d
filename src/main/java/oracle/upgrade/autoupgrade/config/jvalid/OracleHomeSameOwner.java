/*
 * Checks, for modes that move the database, that the source and target Oracle home directories
 * have the same file-system owner. appliesTo limits the check to deploy modes with both homes set.
 * isValidSetup compares the owner names from Files.getOwner and, on a mismatch or an I/O failure,
 * stores a localized and an English message. The two detail getters return those messages, empty
 * until a check fails.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The database moves from the source home to the target home, so both must belong to the same
 * operating system user.
 */
public class OracleHomeSameOwner implements Validable<UpgradeConfig> {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    /**
     * Set only when a check fails and never reset, so after a failure a later passing check still
     * leaves the old details in place.
     */
    private String message = null;
    private String messageEN = null;

    private OracleHomeSameOwner(final UpgLogger logger) {
        this.logger = logger;
    }

    public static OracleHomeSameOwner newInstance(final UpgLogger logger) {
        return new OracleHomeSameOwner(logger);
    }

    /**
     * Only the modes that move the database, with both homes given.
     */
    @Override
    public boolean appliesTo(final UpgradeConfig uc, final DeployMode depMode) {
        // N/A marks a home that is not set, which would leave nothing to compare.
        return depMode.isDeploy() && !uc.getSourceHome().equals("N/A") && !uc.getTargetHome().equals("N/A");
    }

    @Override
    public boolean isValidSetup(final UpgradeConfig uc, final DeployMode depMode) {
        try {
            // Owner names are compared exactly, and reading either home can throw IOException, for
            // example when the path does not exist.
            final String sourceOwner = Files.getOwner(Paths.get(uc.getSourceHome())).getName();
            final String targetOwner = Files.getOwner(Paths.get(uc.getTargetHome())).getName();
            if (sourceOwner.equals(targetOwner)) {
                return true;
            }
            message = lang.txt("OHO_M1", uc.getSID(), uc.getSourceHome(), sourceOwner, uc.getTargetHome(), targetOwner);
            messageEN = lang.entxt("OHO_M1", uc.getSID(), uc.getSourceHome(), sourceOwner, uc.getTargetHome(), targetOwner);
        } catch (final IOException e) {
            logger.warn(e.getMessage(), e);
            message = lang.txt("OHO_M2", uc.getSID(), e.getMessage());
            messageEN = lang.entxt("OHO_M2", uc.getSID(), e.getMessage());
        }
        return false;
    }

    @Override
    public Optional<String> getBrokenRuleDetails() {
        return Optional.ofNullable(message);
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.ofNullable(messageEN);
    }

    @Override
    public String validationSummary() {
        return lang.txt("OHO_M3");
    }
}
