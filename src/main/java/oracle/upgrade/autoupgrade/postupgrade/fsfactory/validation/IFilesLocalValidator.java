/*
 * Runs the parent's local checks and, only when they let the work go on, appends to the caller's
 * tree the network file and the files it includes through IFILE, read from the local disk.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * {@link LocalFilesValidator} that also fills the tree with the network file and the files of the
 * source directory that it includes.
 */
public class IFilesLocalValidator extends LocalFilesValidator {

    private final List<IFileNode> tree;

    public IFilesLocalValidator(UpgradeConfig uc, UpgLogger logger, Path sourceDir, Path targetDir,
                                NetworkFile networkFile, List<IFileNode> tree) {
        super(uc, logger, sourceDir, targetDir, networkFile);
        this.tree = tree;
    }

    @Override
    protected void validate() {
        super.validate();
        // When validate() is reached through continueExecution, the validated flag is already set,
        // so this returns the inherited answer without running validate() again.
        if (!super.continueExecution()) {
            return;
        }
        tree.add(new IFileNode(sourcePath, targetPath));
        addIncludedFiles(tree, sourceDir, targetDir, sourcePath, file -> {
            try {
                return Files.readAllLines(file);
            } catch (IOException e) {
                logger.info(lang.entxt("FILE_DOES_NOT_EXIST", file));
                return Collections.emptyList();
            }
        }, 1);
    }
}
