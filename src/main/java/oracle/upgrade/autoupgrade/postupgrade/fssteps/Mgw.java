package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Paths;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that copies mgw.ora of mgw/admin of the source home to the target home.
 */
public class Mgw extends AbstractFSStep {

    public Mgw(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        super(uc, logger, jobId, NetworkFile.MGW, Paths.get(uc.getSourceHome(), "mgw", "admin"), Paths.get(uc.getTargetHome(), "mgw", "admin"));
    }
}
