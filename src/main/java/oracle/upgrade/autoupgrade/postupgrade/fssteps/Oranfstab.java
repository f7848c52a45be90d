package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Paths;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that copies oranfstab of dbs of the source home to the target home.
 */
public class Oranfstab extends AbstractFSStep {

    public Oranfstab(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        super(uc, logger, jobId, NetworkFile.ORANFSTAB, Paths.get(uc.getSourceHome(), "dbs"), Paths.get(uc.getTargetHome(), "dbs"));
    }
}
