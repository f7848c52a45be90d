package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Paths;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that copies drdaas.ora of drdaas/admin of the source home to the target home.
 */
public class Drdaas extends AbstractFSStep {

    public Drdaas(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        // The directories are fixed under drdaas/admin of each home; no configured admin directory
        // is consulted.
        super(uc, logger, jobId, NetworkFile.DRDAAS, Paths.get(uc.getSourceHome(), "drdaas", "admin"), Paths.get(uc.getTargetHome(), "drdaas", "admin"));
    }
}
