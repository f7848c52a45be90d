/*
 * Builds the shortest post-upgrade list of these flows: network file steps, a DBState step and
 * listener creation, in that order, with no oratab change and no restart. assembleWorkflow fills
 * the list and getSteps returns it unchanged.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.ArrayList;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.CreateListener;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Orchestrates the post-upgrade steps of the non-CDB flow.
 */
public class NonCDBFlow extends AfterUpgFlow {
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();
    private final UpgradeJob job;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;

    public NonCDBFlow(UpgradeJob job, UpgradeConfig upgcfg, UpgLogger logger) {
        this.job = job;
        this.upgcfg = upgcfg;
        this.logger = logger;
    }

    @Override
    public void assembleWorkflow() {
        // When network files are skipped this adds nothing, and DBState becomes the first step.
        postUpgradeSteps.addAll(this.getNetworkFileSteps(upgcfg, logger, job.getJobId()));
        postUpgradeSteps.add(new DBState(job.getJobId(), upgcfg, logger));
        postUpgradeSteps.add(new CreateListener(upgcfg, logger, job));
    }

    @Override
    public List<PostUpgradeStep> getSteps() {
        return postUpgradeSteps;
    }
}
