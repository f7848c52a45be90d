/*
 * Builds the ordered post-upgrade steps for a non-CDB job. The source oratab entry is removed
 * rather than replaced, network file steps follow, then a DBState step, an unconditional restart
 * and listener creation, with PDB-specific parameters added at the end only when an after-upgrade
 * pfile is configured. Steps accumulate in one list that getSteps returns as is, so
 * assembleWorkflow must run once before it.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.ArrayList;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.CreateListener;
import oracle.upgrade.autoupgrade.postupgrade.FinalRestart;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.SetPdbSpecificParameters;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oratab;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Orchestration of workflow for Non-CDB to 20 and later.
 */
public class NonCDB20Flow extends AfterUpgFlow {
    private final UpgradeJob job;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

    public NonCDB20Flow(UpgradeJob job, UpgradeConfig upgcfg, UpgLogger logger) {
        this.logger = logger;
        this.upgcfg = upgcfg;
        this.job = job;
    }

    @Override
    public void assembleWorkflow() {
        // Uses removeSourceEntry, where the deploy flows call replaceSourceWithTarget.
        postUpgradeSteps.add(Oratab.removeSourceEntry(job.getJobId(), upgcfg, logger));

        postUpgradeSteps.addAll(this.getNetworkFileSteps(upgcfg, logger, job.getJobId()));

        postUpgradeSteps.add(new DBState(job.getJobId(), upgcfg, logger));

        // Added with no srvctl check, unlike NormalDeploy and AfterStandbyDeploy.
        postUpgradeSteps.add(new FinalRestart(upgcfg, logger, job.getJobId()));

        //create listener
        postUpgradeSteps.add(new CreateListener(upgcfg, logger, job));

        // The literal N/A, in any letter case, means no after-upgrade pfile is set, so the step is
        // left out.
        if (!upgcfg.getLocalAddAfterUpgradePFile().equalsIgnoreCase("N/A")) {
            postUpgradeSteps.add(new SetPdbSpecificParameters(upgcfg, logger, job));
        }
    }

    @Override
    public List<PostUpgradeStep> getSteps() {
        return postUpgradeSteps;
    }
}
