/*
 * Rewrites the source home to the target home in each working copy of a network file tree. The
 * file path passed in is ignored.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.update;

import java.nio.file.Path;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * {@link OHUpdater} for the working copies of every file of a network file tree.
 */
public class IFileOHUpdater extends OHUpdater {

    private final List<IFileNode> tree;

    public IFileOHUpdater(UpgLogger logger, UpgradeConfig uc, Instance instance, List<IFileNode> tree) {
        super(logger, uc, instance);
        this.tree = tree;
    }

    @Override
    public void setFileToUpdate(Path filePath) {
        for (IFileNode node : tree) {
            // The parent catches its own IOException, so a failure on one node is recorded and the
            // loop carries on with the rest; when the homes are null or equal, every call returns
            // at once.
            super.setFileToUpdate(node.getWorkingPath());
        }
    }
}
