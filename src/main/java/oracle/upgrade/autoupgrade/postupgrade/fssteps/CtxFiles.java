/*
 * Copies the text files named in a list in the job's temporary directory from the source home to
 * the same relative place in the target home, on this node and on every other node of a cluster
 * database. Each node re-reads the list and copies only files that exist in the source and are
 * missing in the target. A node's first failure goes into exceptionMap under its instance name.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that copies the text files of the source home listed while the database was
 * drained (ctx_move_text_file_list_SID in the temporary directory of the job) to the same place
 * in the target home, where the target home has no such file yet.
 */
public class CtxFiles extends AbstractFSStep {

    public CtxFiles(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        // Both homes serve as the roots, so each listed path keeps its subpath below the home.
        super(uc, logger, jobId, NetworkFile.CONTEXT_FILES, Paths.get(uc.getSourceHome()), Paths.get(uc.getTargetHome()));
    }

    /**
     * @return the pairs source file, target file of the list; empty when there is no list
     */
    private List<Path[]> listedFiles() throws IOException {
        Path list = Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()), "ctx_move_text_file_list_" + uc.getSID());
        // A missing list means there is nothing to copy, and the node then counts as successful.
        if (!Files.exists(list)) {
            logger.info(lang.entxt("FILE_DOES_NOT_EXIST", list));
            return List.of();
        }
        // Blank lines and paths outside the source home are dropped. For example, with homes
        // /u01/db19 and /u01/db21, /u01/db19/ctx/data/a.txt maps to /u01/db21/ctx/data/a.txt,
        // while /tmp/a.txt is ignored.
        return Files.readAllLines(list).stream()
                .map(String::trim)
                .filter(l -> !l.isEmpty() && Paths.get(l).startsWith(sourceFstabDir))
                .map(l -> new Path[]{Paths.get(l), targetFstabDir.resolve(sourceFstabDir.relativize(Paths.get(l)))})
                .collect(Collectors.toList());
    }

    @Override
    public void copyFileToTargetLocal(Instance instance) {
        try {
            for (Path[] file : listedFiles()) {
                if (Files.exists(file[0]) && !Files.exists(file[1])) {
                    logger.info(lang.entxt("COPY_FILE", file[0], file[1]));
                    // Parent directories are created first; without REPLACE_EXISTING, a target
                    // that appears in the meantime makes the copy throw instead of overwriting it.
                    Files.createDirectories(file[1].getParent());
                    Files.copy(file[0], file[1], StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (IOException e) {
            // The first IOException ends the loop for this node, and files copied before it stay
            // in place.
            logger.error(e.getMessage(), e);
            exceptionMap.put(instance.getInstanceName(), e);
        }
    }

    @Override
    public void copyFileToTargetRemote(Instance instance) {
        String host = instance.getHostName();
        try {
            for (Path[] file : listedFiles()) {
                // Both existence checks, the directory creation and the copy all run against the
                // remote host.
                if (ClusterwareUtils.fileExists(file[0].toString(), host, logger)
                        && !ClusterwareUtils.fileExists(file[1].toString(), host, logger)) {
                    logger.info(lang.entxt("COPY_FILE_M1", file[0], file[1], host));
                    ClusterwareUtils.remoteMkDirs(file[1].getParent().toString(), host, logger);
                    ClusterwareUtils.remoteLocalCopy(file[0].toString(), file[1].toString(), host, logger);
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            exceptionMap.put(instance.getInstanceName(), e);
        }
    }
}
