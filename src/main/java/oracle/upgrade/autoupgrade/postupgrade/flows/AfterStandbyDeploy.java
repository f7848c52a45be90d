/*
 * Builds the ordered post-upgrade steps for a standby database moving to the target home. The
 * order is an oratab step that replaces the source entry with the target, then the base class's
 * network file steps, then a CtxFiles step, and last a restart unless the database is registered
 * with srvctl. assembleWorkflow appends to the one list field and getSteps returns that same list,
 * so assembleWorkflow must run first, and running it twice would add every step twice.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.ArrayList;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.FinalRestart;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.CtxFiles;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oratab;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Orchestrates how a standby database "deploys" to the Target Home.
 *
 */
public class AfterStandbyDeploy extends AfterUpgFlow {
    private final UpgradeJob job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Filled only by assembleWorkflow; getSteps hands out this live list, not a copy.
     */
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

    public AfterStandbyDeploy(UpgradeJob job, UpgradeConfig uc, UpgLogger logger) {
        this.logger = logger;
        this.uc = uc;
        this.job = job;
    }

    @Override
    public void assembleWorkflow() {
        postUpgradeSteps.add(Oratab.replaceSourceWithTarget(job.getJobId(), uc, logger));

        postUpgradeSteps.addAll(this.getNetworkFileSteps(uc, logger, job.getJobId()));
        postUpgradeSteps.add(new CtxFiles(uc, logger, job.getJobId()));

        clusterSteps();
    }

    private void clusterSteps() {
        // A srvctl-registered standby ends with CtxFiles as its last step.
        if (uc.getRACInfo().isRegisteredOnSrvctl()) {
            //no final restart for databases registered on srvctl
            return;
        }

        postUpgradeSteps.add(new FinalRestart(uc, logger, job.getJobId()));
    }

    @Override
    public List<PostUpgradeStep> getSteps() {
        return postUpgradeSteps;
    }
}
