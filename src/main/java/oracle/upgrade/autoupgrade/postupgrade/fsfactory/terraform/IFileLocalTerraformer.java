/*
 * Makes a local working copy for every file of a network file tree. Each copy starts from the
 * node's target when that exists, or from its source otherwise, and the first node's paths become
 * the stage's own.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * {@link LocalTerraformer} for every file of a network file tree.
 */
public class IFileLocalTerraformer extends LocalTerraformer {

    private final List<IFileNode> tree;

    public IFileLocalTerraformer(UpgradeConfig uc, UpgLogger logger, List<IFileNode> tree) {
        super(uc, logger, "ifile");
        this.tree = tree;
    }

    @Override
    public void terraform(Path sourcePath, Path targetPath) {
        try {
            for (IFileNode node : tree) {
                Path target = node.getTargetPath();
                // The temporary file is named after the node's source file, for example
                // tnsnames.ora.<unique>.tmp, so that copies of different files in the tree can be
                // told apart.
                node.setWorkingPath(workingCopy(uc, node.getSourcePath().getFileName().toString(),
                        Files.exists(target) ? target : node.getSourcePath()));
            }
            // get(0) requires a non-empty tree; the stage's getters then return the first node's
            // paths.
            sourceCopy = tree.get(0).getSourceCopy();
            workingPath = tree.get(0).getWorkingPath();
        } catch (IOException e) {
            fail(e);
        }
    }
}
