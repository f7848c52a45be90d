/*
 * Fetches every file of a network file tree from a cluster host and records each node's local
 * copies on the node. The stage then reports the first node's copies as its own.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.nio.file.Path;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * {@link ClusterTerraformer} for every file of a network file tree of a node.
 */
public class IFileClusterTerraformer extends ClusterTerraformer {

    private final List<IFileNode> tree;

    public IFileClusterTerraformer(UpgradeConfig uc, UpgLogger logger, List<IFileNode> tree, Instance instance) {
        // "ifile" is the prefix for the temporary files, which gives names such as
        // ifile.<host>.<unique>.tmp.
        super(uc, logger, "ifile", instance);
        this.tree = tree;
    }

    @Override
    public void terraform(Path sourcePath, Path targetPath) {
        for (IFileNode node : tree) {
            // Each call overwrites the sourceCopy and workingPath fields, so they are saved into
            // the node before the next iteration.
            super.terraform(node.getSourcePath(), node.getTargetPath());
            // The parent catches its IOException and reports it through fail, so this check is
            // what halts the loop at the first node that stopped the stage.
            if (!continueExecution()) {
                return;
            }
            node.setSourceCopy(sourceCopy);
            node.setWorkingPath(workingPath);
        }
        // The tree must hold at least one node, because get(0) throws on an empty list.
        sourceCopy = tree.get(0).getSourceCopy();
        workingPath = tree.get(0).getWorkingPath();
    }
}
