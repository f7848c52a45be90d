package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that copies listener.ora of the source network admin directory to the target.
 */
public class Listener extends AbstractFSStep {

    public Listener(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        super(uc, logger, jobId, NetworkFile.LISTENER, uc.getSourceTnsAdminDir(), uc.getTargetTnsAdminDir());
    }
}
