/*
 * Writes every working copy of a network file tree over its local target, in tree order. The paths
 * passed to replace are ignored.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;

/**
 * {@link LocalFlusher} for every file of a network file tree.
 */
public class IFileLocalFlusher extends LocalFlusher {

    private final List<IFileNode> tree;

    public IFileLocalFlusher(UpgLogger logger, String instanceName, List<IFileNode> tree) {
        super(logger, instanceName);
        this.tree = tree;
    }

    @Override
    public void replace(Path workingPath, Path targetPath) {
        try {
            for (IFileNode node : tree) {
                // An IOException on one node stops the loop, and the later nodes are left
                // unflushed; the error is recorded through fail.
                flush(node.getWorkingPath(), node.getTargetPath(), logger);
            }
        } catch (IOException e) {
            fail(e);
        }
    }
}
