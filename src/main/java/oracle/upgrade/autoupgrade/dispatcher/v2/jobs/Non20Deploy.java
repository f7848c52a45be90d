package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Job of the deploy mode for a non-CDB plugged into a CDB of a release without non-CDBs before the upgrade;
 * it runs the stages of {@link NormalDeploy}, which turns it into a proper PDB (NONCDBTOPDB) once it is upgraded.
 */
public class Non20Deploy extends NormalDeploy {

    /**
     * This class adds no stages of its own. Its definition is exactly the one inherited from
     * NormalDeploy.
     */
    public Non20Deploy(final UpgradeConfig uc, final UpgradeJob job, final UpgLogger logger) {
        super(uc, job, logger);
    }
}
