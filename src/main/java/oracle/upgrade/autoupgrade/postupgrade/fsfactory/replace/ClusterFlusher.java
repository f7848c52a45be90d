/*
 * Sends a working copy to another node of the cluster and pours its content into the target file
 * there. The static flush that does the work is shared with the tree-wide replacer.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsStage;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Sends the working copy to a temporary directory of another node of the cluster and writes its
 * content into the target file of the node, which keeps its owner and permissions.
 */
public class ClusterFlusher extends FsStage implements Replaceable {

    private static final Language lang = Language.getInstance();
    /**
     * Kept for subclasses, which pass it to flush for each file.
     */
    protected final String hostname;

    public ClusterFlusher(UpgLogger logger, Instance instance, UpgradeConfig uc) {
        super(logger, instance.getInstanceName());
        this.hostname = instance.getHostName();
    }

    @Override
    public void replace(Path workingPath, Path targetPath) {
        try {
            flush(workingPath, targetPath, hostname, logger);
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * The steps run in a fixed order: get a temporary directory on the host, copy the file into
     * it, write that file's content over the target, remove the directory, and finally delete the
     * local copy. When any step throws, the later steps are skipped, so the local working copy is
     * still there.
     */
    static void flush(Path workingPath, Path targetPath, String hostname, UpgLogger logger) throws IOException {
        logger.info(lang.entxt("COPY_FILE_M1", workingPath, targetPath, hostname));
        String remoteDir = ClusterwareUtils.getTempLocation(hostname, logger);
        // The remote copy takes the target's file name, so for a target
        // /u01/app/network/admin/sqlnet.ora it becomes <remoteDir>/sqlnet.ora.
        String remoteFile = remoteDir + "/" + targetPath.getFileName();
        ClusterwareUtils.copyTo(workingPath.toString(), remoteFile, hostname, logger);
        ClusterwareUtils.flushFileContent(remoteFile, targetPath.toString(), hostname, logger);
        ClusterwareUtils.remoteDelete(remoteDir, hostname, logger);
        Files.delete(workingPath);
    }
}
