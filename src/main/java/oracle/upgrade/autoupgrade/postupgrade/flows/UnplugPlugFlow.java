/*
 * Builds the post-upgrade steps after an unplug/plug into the target CDB. DBState and an
 * unconditional restart come first. Then, for each PDB in the configured list, a validation step
 * is added, plus a save-state step run against the target CDB when that PDB's options keep saved
 * state. Network file steps, listener creation and optional PDB-specific parameters follow.
 * assembleWorkflow fills the list field and getSteps returns it unchanged.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.ArrayList;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.SavePdbState;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ValidateNewPDB;
import oracle.upgrade.autoupgrade.postupgrade.CreateListener;
import oracle.upgrade.autoupgrade.postupgrade.FinalRestart;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.SetPdbSpecificParameters;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Orchestrates what's needed after an Unplug/Plug.
 */
public class UnplugPlugFlow extends AfterUpgFlow {
    private final UpgradeJob job;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

    public UnplugPlugFlow(UpgradeJob job, UpgradeConfig upgcfg, UpgLogger logger) {
        this.logger = logger;
        this.upgcfg = upgcfg;
        this.job = job;
    }

    @Override
    public void assembleWorkflow() {
        postUpgradeSteps.add(new DBState(job.getJobId(), upgcfg, logger));
        postUpgradeSteps.add(new FinalRestart(upgcfg, logger, job.getJobId()));
        // Steps are grouped per container in list order. For PDBs A and B, with save state asked
        // only on B, this adds ValidateNewPDB(A), ValidateNewPDB(B), SavePdbState(B). An empty PDB
        // list adds nothing here.
        upgcfg.getPdbList().forEach(targetContainer -> {
                    // One properties object is built per container, tagged with the POSTUPGRADE
                    // stage, and is shared by that container's validation and save-state steps.
                    NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                            .job(job.getJobId())
                            .logger(logger)
                            .uc(upgcfg)
                            .container(targetContainer)
                            .stage(Stage.POSTUPGRADE)
                            .build();
                    postUpgradeSteps.add(new ValidateNewPDB(properties));

                    //save the PDB state if requested
                    if (upgcfg.getPdbOptions(targetContainer).isKeepPdbSaveState()) {
                        postUpgradeSteps.add(
                                new SavePdbState(
                                        properties,
                                        ExecutionEnv.SelectDB.TARGET_CDB,
                                        true));
                    }
                }
        );

        // Here network files follow all PDB steps with no condition on the source system, unlike
        // UnplugRelocateFlow.
        postUpgradeSteps.addAll(this.getNetworkFileSteps(upgcfg, logger, job.getJobId()));

        postUpgradeSteps.add(new CreateListener(upgcfg, logger, job));


        // N/A in any letter case means no after-upgrade pfile, so the parameters step is left out.
        if (!upgcfg.getLocalAddAfterUpgradePFile().equalsIgnoreCase("N/A")) {
            postUpgradeSteps.add(new SetPdbSpecificParameters(upgcfg, logger, job));
        }
    }

    @Override
    public List<PostUpgradeStep> getSteps() {
        return postUpgradeSteps;
    }
}
