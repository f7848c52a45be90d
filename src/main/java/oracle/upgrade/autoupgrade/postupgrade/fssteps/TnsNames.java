/*
 * Post-upgrade step that moves the tnsnames network file from source to target through a
 * per-instance merge orchestrator. It is structured exactly like the sqlnet step, differing only
 * in NetworkFile.TNSNAMES. The superclass provides the directories, network file, exceptionMap and
 * job. Each of the local and remote methods creates one new node list and hands it to every stage,
 * so validation, terraforming, merging, updating and replacing all operate on the same nodes. The
 * cluster variants of the validator, terraformer and replacer additionally receive the instance.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.util.ArrayList;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.IFileLinearMerger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.IFileClusterReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.IFileLocalFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.IFileClusterTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.IFileLocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.IFileOHUpdater;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.IFileClusterValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.IFilesLocalValidator;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-Upgrade Step to copy (Merge into) or copy tnsnames file from source to
 * target using the File Orchestration Process.
 */
public class TnsNames extends AbstractFSStep {

    /**
     * Base Constructor
     *
     * @param uc     Upgrade Configuration
     * @param logger Logger
     */
    public TnsNames(final UpgradeConfig uc,
                    final UpgLogger logger,
                    final int jobId) {
        // Source and target directories are both taken from the TNS admin settings of the config;
        // TNSNAMES selects which network file is processed.
        super(uc, logger, jobId, NetworkFile.TNSNAMES, uc.getSourceTnsAdminDir(), uc.getTargetTnsAdminDir());
    }

    /**
     * Upgrade TNSNames file by editing, validating and replacing.
     */
    @Override
    public void copyFileToTargetLocal(Instance instance) {
        logger.infoBoth("START");
        // A new list for each call keeps nodes from separate instances apart; every stage below
        // receives this one list object.
        List<IFileNode> tnsNamesTree = new ArrayList<>();
        // The step's exceptionMap is shared by all instances this step processes. The merger gets
        // the upgrade node, the job and the file's value together with the node list.
        Orchestrable orchestrator = FsOrchestratorBuilder.newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new IFilesLocalValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile, tnsNamesTree))
                .terraformer(new IFileLocalTerraformer(uc, logger, tnsNamesTree))
                .merger(new IFileLinearMerger(logger, instance, uc.getUpgradeNode(), getJob(), networkFile.val(), tnsNamesTree))
                .contentUpdater(new IFileOHUpdater(logger, uc, instance, tnsNamesTree))
                .fsReplacer(new IFileLocalFlusher(logger, uc.getInstanceName(), tnsNamesTree))
                .build();
        // Any return value is ignored; failures are expected to show up in exceptionMap.
        orchestrator.processFile();
        // Logged only when processFile returns normally; an exception skips it and propagates to
        // the caller.
        logger.infoBoth("END");
    }

    /**
     * Upgrade TNSNames file by editing, validating and replacing.
     */
    @Override
    public void copyFileToTargetRemote(Instance instance) {
        logger.infoBoth("START");
        // Created fresh on each call and shared by all stages, as in the local path.
        List<IFileNode> tnsNamesTree = new ArrayList<>();
        // Mirrors the local pipeline, except that the validator, terraformer and replacer are
        // cluster variants taking the instance; the merger and updater are identical.
        Orchestrable orchestrator = FsOrchestratorBuilder.newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new IFileClusterValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile, tnsNamesTree, instance))
                .terraformer(new IFileClusterTerraformer(uc, logger, tnsNamesTree, instance))
                .merger(new IFileLinearMerger(logger, instance, uc.getUpgradeNode(), getJob(), networkFile.val(), tnsNamesTree))
                .contentUpdater(new IFileOHUpdater(logger, uc, instance, tnsNamesTree))
                .fsReplacer(new IFileClusterReplacer(logger, uc.getInstanceName(), tnsNamesTree, instance))
                .build();

        orchestrator.processFile();
        // Not reached if processFile throws.
        logger.infoBoth("END");
    }
}
