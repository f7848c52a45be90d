/*
 * Replaces the target file on another node using the path that an earlier merge stage left in the
 * shared holder, and falls back to the working path it is given when that holder is empty.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * {@link ClusterFlusher} of the working copy whose path the merger left in the holder.
 */
public class ClusterReplacerTarget extends ClusterFlusher {

    private final StringBuilder tmpTarget;

    public ClusterReplacerTarget(UpgLogger logger, Instance instance, StringBuilder tmpTarget, UpgradeConfig uc) {
        super(logger, instance, uc);
        this.tmpTarget = tmpTarget;
    }

    @Override
    public void replace(Path workingPath, Path targetPath) {
        // An empty holder means that no merge recorded a path, so the caller's working path is
        // flushed instead.
        super.replace(tmpTarget.length() == 0 ? workingPath : Paths.get(tmpTarget.toString()), targetPath);
    }
}
