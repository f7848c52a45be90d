/*
 * Resolves the network file under this node's source and target directories and decides the
 * stage's outcome. It calls stop() when the source file is missing or both directories are one. It
 * calls fail() with the first IOException met. Otherwise the work goes on, with the target
 * directory already created.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Checks a network file of the source directory and the target directory on the local node.
 * There is nothing to do when the source file is missing or when both directories are the same.
 */
public class LocalFilesValidator extends FsValidator {

    /**
     * These fields are protected so that subclasses such as IFilesLocalValidator can reuse them.
     */
    protected final Language lang = Language.getInstance();
    protected final Path sourceDir;
    protected final Path targetDir;
    protected final NetworkFile networkFile;

    public LocalFilesValidator(UpgradeConfig uc, UpgLogger logger, Path sourceDir, Path targetDir,
                               NetworkFile networkFile) {
        super(logger, uc.getInstanceName());
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
        this.networkFile = networkFile;
    }

    @Override
    protected void validate() {
        sourcePath = sourceDir.resolve(networkFile.val());
        targetPath = targetDir.resolve(networkFile.val());
        if (!Files.exists(sourcePath)) {
            logger.info(lang.entxt("FILE_DOES_NOT_EXIST", sourcePath));
            stop();
            return;
        }
        try {
            // The condition parses as A || (B && C). Equal normalized absolute paths, such as
            // /u01/h/network/admin and /u01/h/network/../network/admin, count as one directory.
            // Otherwise isSameFile, which follows links, runs only when the target exists, because
            // it throws on a missing file.
            if (sourceDir.toAbsolutePath().normalize().equals(targetDir.toAbsolutePath().normalize())
                    || Files.exists(targetDir) && Files.isSameFile(sourceDir, targetDir)) {
                logger.info(lang.entxt("FSF_SAME_DIRECTORY", networkFile.val(), sourceDir));
                stop();
                return;
            }
            if (!Files.isReadable(sourcePath)) {
                throw new IOException(lang.txt("FILE_NOT_READABLE", sourcePath));
            }
            // The target directory is created before the writability check, so that check tests a
            // real directory; an existing target file must also be writable.
            Files.createDirectories(targetDir);
            if (!Files.isWritable(targetDir) || Files.exists(targetPath) && !Files.isWritable(targetPath)) {
                throw new IOException(lang.txt("DIR_NOT_WRITABLE", targetDir));
            }
        } catch (IOException e) {
            fail(e);
        }
    }
}
