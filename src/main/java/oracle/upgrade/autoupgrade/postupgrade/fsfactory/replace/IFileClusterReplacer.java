/*
 * Flushes every node of a network file tree to its target on one cluster host, in tree order. The
 * two paths passed to replace are not used.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;

/**
 * {@link ClusterFlusher} for every file of a network file tree of a node.
 */
public class IFileClusterReplacer extends ClusterFlusher {

    private final List<IFileNode> tree;

    public IFileClusterReplacer(UpgLogger logger, String instanceName, List<IFileNode> tree, Instance instance) {
        super(logger, instance, null);
        this.tree = tree;
    }

    @Override
    public void replace(Path workingPath, Path targetPath) {
        try {
            for (IFileNode node : tree) {
                // Each node's own working and target paths are used; the first IOException ends
                // the loop, so the remaining nodes are not flushed, and the error is reported
                // through fail.
                flush(node.getWorkingPath(), node.getTargetPath(), hostname, logger);
            }
        } catch (IOException e) {
            fail(e);
        }
    }
}
