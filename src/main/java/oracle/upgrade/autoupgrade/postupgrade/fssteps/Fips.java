package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Paths;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that copies fips.ora of ldap/admin of the source home to the target home.
 */
public class Fips extends AbstractFSStep {

    public Fips(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        // The directories are fixed under ldap/admin of each home; a configured LDAP admin
        // directory is not consulted.
        super(uc, logger, jobId, NetworkFile.FIPS, Paths.get(uc.getSourceHome(), "ldap", "admin"), Paths.get(uc.getTargetHome(), "ldap", "admin"));
    }
}
