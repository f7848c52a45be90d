/*
 * Builds the ordered post-upgrade step list for a standby deployment flow. assembleWorkflow
 * appends, in order, the oratab step that replaces source with target, the network file steps and
 * the context file step. A final restart follows only for databases not registered with srvctl,
 * and getSteps returns that same list. Each call to assembleWorkflow appends again, so it should
 * run once, before getSteps, which returns an empty list until then.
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

public class StbyDeploy extends AfterUpgFlow {

    /** The job model {@link UpgradeJob} */
    private final UpgradeJob job;

    /** Source database data {@link UpgradeConfig} */
    private final UpgradeConfig uc;

    /** The logger instance {@link UpgLogger} */
    private final UpgLogger logger;

    /** The post upgrade steps to execute */
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

    public StbyDeploy(UpgradeJob job, UpgradeConfig uc, UpgLogger logger) {
        this.logger = logger;
        this.uc = uc;
        this.job = job;
    }

    @Override
    public void assembleWorkflow() {
        this.postUpgradeSteps.add(Oratab.replaceSourceWithTarget(this.job.getJobId(), this.uc, this.logger));
        this.postUpgradeSteps.addAll(this.getNetworkFileSteps(this.uc, this.logger, this.job.getJobId()));
        this.postUpgradeSteps.add(new CtxFiles(this.uc, this.logger, this.job.getJobId()));
        this.clusterSteps();
    }

    private void clusterSteps() {
        // A database registered with srvctl gets no final restart step, and no further step is
        // added for it.
        if (this.uc.getRACInfo().isRegisteredOnSrvctl()) {
            return;
        }
        this.postUpgradeSteps.add(new FinalRestart(this.uc, this.logger, this.job.getJobId()));
    }

    @Override
    public List<PostUpgradeStep> getSteps() {
        return this.postUpgradeSteps;
    }
}
