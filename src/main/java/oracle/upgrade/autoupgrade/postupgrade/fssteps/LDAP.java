package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that copies ldap.ora of the source LDAP admin directory (ldap/admin of the
 * home when none is set) to the target.
 */
public class LDAP extends AbstractFSStep {

    public LDAP(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        super(uc, logger, jobId, NetworkFile.LDAP,
                adminDir(uc.getSourceLdapAdminDir(), uc.getSourceHome(), "ldap", "admin"),
                adminDir(uc.getTargetLdapAdminDir(), uc.getTargetHome(), "ldap", "admin"));
    }
}
