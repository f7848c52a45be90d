package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.commons.pojo.Directory;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsStage;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Fetches the files of another node of the cluster into the temporary directory of the job: a
 * copy of the source file and the working copy, which starts with the target file of the node,
 * or with its source file when the node has no target file yet.
 */
public class ClusterTerraformer extends FsStage implements Terraformable {

    protected final UpgradeConfig uc;
    protected final String fileName;
    protected final String hostname;
    protected Path sourceCopy;
    protected Path workingPath;

    public ClusterTerraformer(UpgradeConfig uc, UpgLogger logger, NetworkFile networkFile, Instance instance) {
        this(uc, logger, networkFile.val(), instance);
    }

    public ClusterTerraformer(UpgradeConfig uc, UpgLogger logger, String fileName, Instance instance) {
        super(logger, instance.getInstanceName());
        this.uc = uc;
        this.fileName = fileName;
        this.hostname = instance.getHostName();
    }

    @Override
    public void terraform(Path sourcePath, Path targetPath) {
        try {
            // The working copy starts from the node's target when it exists there, otherwise from
            // its source, so a missing target is created from the source.
            workingPath = fetch(ClusterwareUtils.fileExists(targetPath.toString(), hostname, logger) ? targetPath : sourcePath);
            // When source and target are one path, the fetched file serves as both copies. An edit
            // of the working copy then also shows in the source copy.
            sourceCopy = sourcePath.equals(targetPath) ? workingPath : fetch(sourcePath);
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * Each call makes a new, uniquely named file such as sqlnet.ora.node2.<random>.tmp, so the
     * files of different nodes and calls never overwrite one another.
     */
    private Path fetch(Path remote) throws IOException {
        Path tempDir = Files.createDirectories(uc.path(Directory.TEMP_DIR));
        Path local = Files.createTempFile(tempDir, fileName + "." + hostname + ".", ".tmp");
        ClusterwareUtils.copyFrom(remote.toString(), local.toString(), hostname, logger);
        return local;
    }

    @Override
    public Path getSourceCopy() {
        return sourceCopy;
    }

    @Override
    public Path getWorkingPath() {
        return workingPath;
    }
}
