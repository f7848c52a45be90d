/*
 * Builds the post-upgrade steps for a normal-mode deploy to the target home, the most involved of
 * these flows. The order is: oratab replacement, network files, CtxFiles, password file, DBState
 * and DropGRP. Next comes either the compatible-pfile and final-spfile pair or FinalPatchingSteps,
 * then listener creation, optional RMAN catalog and OEM agent steps, and last the restart logic in
 * clusterSteps. All steps go into one list that getSteps returns unchanged, so assembleWorkflow
 * must be called once before it.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.ArrayList;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.CreateFinalSpfile;
import oracle.upgrade.autoupgrade.postupgrade.CreateListener;
import oracle.upgrade.autoupgrade.postupgrade.DropGRP;
import oracle.upgrade.autoupgrade.postupgrade.FinalPatchingSteps;
import oracle.upgrade.autoupgrade.postupgrade.FinalRestart;
import oracle.upgrade.autoupgrade.postupgrade.ModifyOemAgent;
import oracle.upgrade.autoupgrade.postupgrade.PasswordFile;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.SetPdbSpecificParameters;
import oracle.upgrade.autoupgrade.postupgrade.UpdateCompatibleAfterPfile;
import oracle.upgrade.autoupgrade.postupgrade.UpgradeRmanCatalog;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.CtxFiles;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oratab;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Orchestrates how a Database "deploys" to a Target Home. This is a Normal mode upgrade, which is more involved.
 *
 */
public class NormalDeploy extends AfterUpgFlow {
    private final UpgradeJob job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

    public NormalDeploy(UpgradeJob job, UpgradeConfig uc, UpgLogger logger) {
        this.logger = logger;
        this.uc = uc;
        this.job = job;
    }

    @Override
    public void assembleWorkflow() {
        postUpgradeSteps.add(Oratab.replaceSourceWithTarget(job.getJobId(), uc, logger));

        postUpgradeSteps.addAll(this.getNetworkFileSteps(uc, logger, job.getJobId()));
        postUpgradeSteps.add(new CtxFiles(uc, logger, job.getJobId()));
        postUpgradeSteps.add(new PasswordFile(uc, logger));

        postUpgradeSteps.add(new DBState(job.getJobId(), uc, logger));
        postUpgradeSteps.add(new DropGRP(uc, logger, job));

        // The branches are exclusive: an ordinary upgrade gets UpdateCompatibleAfterPfile followed
        // by CreateFinalSpfile, while patching in normal mode gets only FinalPatchingSteps.
        if (!uc.isPatchingInNormalMode()) {
            postUpgradeSteps.add(new UpdateCompatibleAfterPfile(uc, logger, job.getJobId()));
            postUpgradeSteps.add(new CreateFinalSpfile(uc, logger, job.getJobId()));
        } else {
            //patching in normal mode has its own final steps
            postUpgradeSteps.add(new FinalPatchingSteps(uc, logger, job));
        }

        //create listener if to-be defined
        postUpgradeSteps.add(new CreateListener(uc, logger, job));

        //upgrade RMAN catalog if to-be defined
        if (!uc.getRmanCatalogConnectString().equalsIgnoreCase("N/A")) {
            // Added only when a catalog connect string is set, meaning any value other than N/A in
            // any letter case.
            postUpgradeSteps.add(new UpgradeRmanCatalog(uc, logger, job));
        }

        //upgrade OEM target if to-be defined
        if (!uc.getEmcliPath().equalsIgnoreCase("N/A")) {
            // Same rule as the catalog: an emcli path of N/A, in any case, skips the OEM agent
            // step.
            postUpgradeSteps.add(new ModifyOemAgent(uc, logger, job));
        }

        clusterSteps();
    }

    /**
     * Runs last, so the restart and any reapplied PDB parameters follow every other step; a
     * database registered with srvctl gets neither.
     */
    private void clusterSteps() {
        if (uc.getRACInfo().isRegisteredOnSrvctl()) {
            //no final restart for databases registered on srvctl
            return;
        }

        postUpgradeSteps.add(new FinalRestart(uc, logger, job.getJobId()));
        //reapply PDB-specific parameters
        if (uc.isCdb() && !uc.getLocalAddAfterUpgradePFile().equalsIgnoreCase("N/A")) {
            // Both conditions must hold. A non-CDB, or a CDB whose pfile setting is N/A, gets only
            // the restart.
            postUpgradeSteps.add(new SetPdbSpecificParameters(uc, logger, job));
        }
    }

    @Override
    public List<PostUpgradeStep> getSteps() {
        return postUpgradeSteps;
    }
}
