/*
 * Runs the parent's cluster checks for one node and, when they let the work go on, appends the
 * network file and every file it pulls in through IFILE to the caller's tree. Each file is read on
 * that node's host and split on any line break. Nothing is added when the parent's checks stopped
 * or failed, and the caller reads the tree after validation.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * {@link ClusterFilesValidator} that also fills the tree with the network file and the files of
 * the source directory of the node that it includes.
 */
public class IFileClusterValidator extends ClusterFilesValidator {

    private final List<IFileNode> tree;

    public IFileClusterValidator(UpgradeConfig uc, UpgLogger logger, Path sourceDir, Path targetDir,
                                 NetworkFile networkFile, List<IFileNode> tree, Instance instance) {
        super(uc, logger, sourceDir, targetDir, networkFile, instance);
        this.tree = tree;
    }

    @Override
    protected void validate() {
        super.validate();
        if (!super.continueExecution()) {
            return;
        }
        // The main file goes in first, so an IFILE line that names it by the same path is skipped
        // as a duplicate.
        tree.add(new IFileNode(sourcePath, targetPath));
        addIncludedFiles(tree, sourceDir, targetDir, sourcePath, file -> {
            try {
                return Arrays.asList(ClusterwareUtils.readFile(file.toString(), hostname, logger).split("\\R"));
            } catch (IOException e) {
                logger.info(lang.entxt("FILE_DOES_NOT_EXIST_M1", file, hostname));
                return Collections.emptyList();
            }
        }, 1);
    }
}
