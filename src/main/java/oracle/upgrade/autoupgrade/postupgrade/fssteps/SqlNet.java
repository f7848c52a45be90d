/*
 * Post-upgrade step that moves the sqlnet network file from source to target by building a merge
 * orchestrator for each instance. The superclass supplies the directories, the network file, the
 * shared exceptionMap and the job. The local and remote methods differ only in their validator,
 * terraformer and replacer: the cluster variants also take the instance. In both methods, one new
 * node list is passed to every stage, so all the stages work on the same set of file nodes.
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
 * Post-Upgrade Step to copy (Merge into) or copy sqlnet file from source to
 * target using the File Orchestration Process.
 */
public class SqlNet extends AbstractFSStep {

    /**
     * Base Constructor
     *
     * @param uc     Upgrade Configuration
     * @param logger Logger
     */
    public SqlNet(
            final UpgradeConfig uc,
            final UpgLogger logger,
            final int jobId) {
        // Both directories come from the TNS admin settings of the config, and NetworkFile.SQLNET
        // selects the file this step handles.
        super(uc, logger, jobId, NetworkFile.SQLNET, uc.getSourceTnsAdminDir(), uc.getTargetTnsAdminDir());
    }

    /**
     * Upgrade SqlNet file by editing, validating and replacing.
     */
    @Override
    public void copyFileToTargetLocal(Instance instance) {
        logger.infoBoth("START");
        // A new list on each call keeps nodes from one instance's run out of another's. This same
        // list object is passed to all five stages below.
        List<IFileNode> sqlNetTree = new ArrayList<>();
        // Every instance processed by this step is given the same exceptionMap. The merger is
        // keyed by the upgrade node, the job and the file's value, alongside the shared node list.
        Orchestrable orchestrator = FsOrchestratorBuilder.newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new IFilesLocalValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile, sqlNetTree))
                .terraformer(new IFileLocalTerraformer(uc, logger, sqlNetTree))
                .merger(new IFileLinearMerger(logger, instance, uc.getUpgradeNode(), getJob(), networkFile.val(), sqlNetTree))
                .contentUpdater(new IFileOHUpdater(logger, uc, instance, sqlNetTree))
                .fsReplacer(new IFileLocalFlusher(logger, uc.getInstanceName(), sqlNetTree))
                .build();
        // Any return value is ignored; problems are expected to surface through exceptionMap.
        orchestrator.processFile();
        // END is logged only when processFile returns normally; a thrown exception skips it and
        // propagates to the caller.
        logger.infoBoth("END");
    }

    /**
     * Upgrade SqlNet file by editing, validating and replacing.
     */
    @Override
    public void copyFileToTargetRemote(Instance instance) {
        logger.infoBoth("START");
        // Fresh per call, for the same reason as in the local path: all stages share this list.
        List<IFileNode> sqlNetTree = new ArrayList<>();
        // Same stage order as the local path, but the validator, terraformer and replacer are
        // cluster variants that take the instance. The merger and updater are unchanged.
        Orchestrable orchestrator = FsOrchestratorBuilder.newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new IFileClusterValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile, sqlNetTree, instance))
                .terraformer(new IFileClusterTerraformer(uc, logger, sqlNetTree, instance))
                .merger(new IFileLinearMerger(logger, instance, uc.getUpgradeNode(), getJob(), networkFile.val(), sqlNetTree))
                .contentUpdater(new IFileOHUpdater(logger, uc, instance, sqlNetTree))
                .fsReplacer(new IFileClusterReplacer(logger, uc.getInstanceName(), sqlNetTree, instance))
                .build();

        orchestrator.processFile();
        // Reached only if processFile did not throw.
        logger.infoBoth("END");
    }
}
