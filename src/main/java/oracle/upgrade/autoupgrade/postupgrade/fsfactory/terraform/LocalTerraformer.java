/*
 * Prepares a local file for editing. The source file is used in place, and a new working copy is
 * made in the job's temporary directory from the target or, when no target exists yet, from the
 * source.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import oracle.commons.pojo.Directory;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsStage;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Makes the working copy of a local file in the temporary directory of the job.
 */
public class LocalTerraformer extends FsStage implements Terraformable {

    protected final UpgradeConfig uc;
    protected final String fileName;
    /**
     * Set by terraform and by subclasses; it stays null until terraform has run.
     */
    protected Path sourceCopy;
    protected Path workingPath;

    /**
     * Uses the network file's val() as the name of the working copy.
     */
    public LocalTerraformer(UpgradeConfig uc, UpgLogger logger, NetworkFile networkFile) {
        this(uc, logger, networkFile.val());
    }

    public LocalTerraformer(UpgradeConfig uc, UpgLogger logger, String fileName) {
        // The stage is tied to the configured instance's name, not to a passed-in instance.
        super(logger, uc.getInstanceName());
        this.uc = uc;
        this.fileName = fileName;
    }

    @Override
    public void terraform(Path sourcePath, Path targetPath) {
        try {
            // The local source can be read directly, so no copy of it is made.
            sourceCopy = sourcePath;
            // When, for example, the target sqlnet.ora is missing, the copy starts with the source
            // file's content.
            workingPath = workingCopy(uc, fileName, Files.exists(targetPath) ? targetPath : sourcePath);
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * @param content the file whose content the copy starts with
     * @return a new file in the temporary directory of the job
     */
    static Path workingCopy(UpgradeConfig uc, String fileName, Path content) throws IOException {
        // createDirectories does nothing when the directory already exists.
        Path tempDir = Files.createDirectories(uc.path(Directory.TEMP_DIR));
        Path working = Files.createTempFile(tempDir, fileName + ".", ".tmp");
        // createTempFile has already made an empty file, so without REPLACE_EXISTING Files.copy
        // would throw FileAlreadyExistsException.
        Files.copy(content, working, StandardCopyOption.REPLACE_EXISTING);
        return working;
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
