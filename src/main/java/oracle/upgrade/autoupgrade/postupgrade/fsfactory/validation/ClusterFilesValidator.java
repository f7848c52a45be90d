/*
 * Checks a network file on a cluster host before it is moved from the source directory to the
 * target directory. A missing source file or a shared directory only stops the work, while an
 * unreadable source file or an unusable target directory fails it.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Path;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Checks a network file of the source directory and the target directory on another node of the
 * cluster. There is nothing to do when the source file is missing there or when both directories
 * are the same.
 */
public class ClusterFilesValidator extends FsValidator {

    protected final Language lang = Language.getInstance();
    protected final Path sourceDir;
    protected final Path targetDir;
    protected final NetworkFile networkFile;
    protected final String hostname;

    public ClusterFilesValidator(UpgradeConfig uc, UpgLogger logger, Path sourceDir, Path targetDir,
                                 NetworkFile networkFile, Instance instance) {
        super(logger, instance.getInstanceName());
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
        this.networkFile = networkFile;
        this.hostname = instance.getHostName();
    }

    @Override
    protected void validate() {
        // Both paths are set before any check, so later stages can see them even after a stop;
        // sourceDir /u01/db19/network/admin and sqlnet.ora give
        // /u01/db19/network/admin/sqlnet.ora.
        sourcePath = sourceDir.resolve(networkFile.val());
        targetPath = targetDir.resolve(networkFile.val());
        try {
            // A missing source file is not an error, because there is nothing to carry over.
            if (!ClusterwareUtils.fileExists(sourcePath.toString(), hostname, logger)) {
                logger.info(lang.entxt("FILE_DOES_NOT_EXIST_M1", sourcePath, hostname));
                stop();
                return;
            }
            // The paths are compared after normalization, so /u01/db/../db and /u01/db count as
            // the same directory, and the file would otherwise be merged into itself.
            if (sourceDir.normalize().equals(targetDir.normalize())) {
                logger.info(lang.entxt("FSF_SAME_DIRECTORY", networkFile.val(), sourceDir));
                stop();
                return;
            }
            if (!ClusterwareUtils.remoteFileIsReadable(sourcePath.toString(), hostname, logger)) {
                throw new IOException(lang.txt("FILE_NOT_READABLE", sourcePath));
            }
            // The host is asked to create the directory only when it does not exist, and a failed
            // creation becomes an IOException.
            if (!ClusterwareUtils.directoryExists(targetDir.toString(), hostname, logger)
                    && !ClusterwareUtils.remoteMkDirs(targetDir.toString(), hostname, logger)) {
                throw new IOException(lang.txt("MKDIR_FAILED_M1", targetDir, hostname));
            }
            // Write access is checked on the directory rather than the file, because the target
            // file may not exist yet.
            if (!ClusterwareUtils.remoteFileIsWriteable(targetDir.toString(), hostname, logger)) {
                throw new IOException(lang.txt("DIR_NOT_WRITABLE", targetDir));
            }
        } catch (IOException e) {
            // Every IOException thrown above, including the readability, creation and write
            // checks, is reported through fail rather than by stop.
            fail(e);
        }
    }
}
