package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Paths;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that copies extproc.ora of hs/admin of the source home to the target home.
 */
public class Odbc extends AbstractFSStep {

    public Odbc(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        super(uc, logger, jobId, NetworkFile.ODBC, Paths.get(uc.getSourceHome(), "hs", "admin"), Paths.get(uc.getTargetHome(), "hs", "admin"));
    }
}
