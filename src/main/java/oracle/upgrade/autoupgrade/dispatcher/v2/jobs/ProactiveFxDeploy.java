package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Job of the deploy mode with the fixups run ahead of the upgrade; it runs the stages of
 * {@link NormalDeploy}.
 */
public class ProactiveFxDeploy extends NormalDeploy {

    public ProactiveFxDeploy(final UpgradeConfig uc, final UpgradeJob job, final UpgLogger logger) {
        super(uc, job, logger);
    }
}
