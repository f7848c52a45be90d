package oracle.upgrade.autoupgrade.sysupdates.steps;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * The post-upgrade fixups that run in CDB$ROOT only, once the PDBs are done. They belong to the
 * system updates, which are not part of this build: for a CDB the log tells they did not run.
 */
public class RootOnlyFixups {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final UpgradeJob job;

    public RootOnlyFixups(final UpgradeConfig uc, final UpgLogger logger, final UpgradeJob job) {
        this.uc = uc;
        this.logger = logger;
        this.job = job;
    }

    public void execute() {
        if (uc.isCdb()) {
            logger.warn(Language.getInstance().entxt("ROF_NOT_AVAILABLE", job.getJobId(), uc.getSid()));
        }
    }
}
