/*
 * For an in-place upgrade, deletes the files init<instance>.ora, hc_<instance>.dat and
 * id_<instance>.dat of every RAC node from the dbs directory ("database" on Windows) under the
 * target Oracle base config. The node whose instance matches this SID is cleaned through java.nio.
 * Every other node is cleaned through ClusterwareUtils on its host. A missing file is logged and
 * skipped, and a failed delete is logged as a warning. Nothing is thrown, so every file on every
 * node is attempted.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DropInitFiles implements RestoreStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    /**
     * Platform directory name, chosen once in the constructor and used in every path built by
     * listOfFilesToDrop.
     */
    private final String dbs;


    public DropInitFiles(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        if (Constants.IS_WINDOWS) {
            this.dbs = "database";
        } else {
            this.dbs = "dbs";
        }
    }

    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        // Other work options leave the files alone and return before the END message.
        if (!uc.getWorkOption().isInPlaceUpgrade()) {
            return;
        }
        for (Instance instance : uc.getRACInfo().getNodes()) {
            // The local node is recognised by comparing its instance with this SID; only that node
            // is cleaned without a remote call.
            if (instance.isLocalNode(uc.getSID())) {
                dropLocalFile(instance);
                continue;
            }
            dropRemoteFile(instance);
        }
        logger.info(lang.entxt("END"));
    }

    private void dropLocalFile(Instance instance) {
        logger.info(lang.entxt("START"));
        for (String file : listOfFilesToDrop(instance)) {
            localDrop(instance, file);
        }
        logger.info(lang.entxt("END"));
    }

    private List<String> listOfFilesToDrop(Instance instance) {
        // Example: base config /u01/base and instance ORCL1 on Linux give
        // /u01/base/dbs/initORCL1.ora, hc_ORCL1.dat and id_ORCL1.dat. The names use each node's
        // instance name, so every node gets its own three files.
        return Arrays.asList(
                //Drop init<oracleSID>.ora
                String.join(Constants.FILE_SEP, uc.getTargetOracleBaseConfig(), dbs, "init" + instance.getInstanceName() + ".ora"),
                //Drop hc_<oracleSID>.dat
                String.join(Constants.FILE_SEP, uc.getTargetOracleBaseConfig(), dbs, "hc_" + instance.getInstanceName() + ".dat"),
                //Drop id_<oracleSID>.dat
                String.join(Constants.FILE_SEP, uc.getTargetOracleBaseConfig(), dbs, "id_" + instance.getInstanceName() + ".dat")

        );
    }

    private void localDrop(Instance instance, String localPath) {
        logger.info(lang.entxt("START"));
        // Checking first gives a missing file its own PR_M17 message instead of a delete message.
        if (!Files.exists(Paths.get(localPath))) {
            logger.info(lang.entxt("PR_M17", instance.getHostName(), localPath));
            return;
        }
        try {
            logger.info(lang.entxt("PR_M10", localPath, jobId, instance.getHostName()));
            // deleteIfExists also copes with the file vanishing between the check and the delete;
            // an IOException is only logged.
            Files.deleteIfExists(Paths.get(localPath));
        } catch (IOException e) {
            logger.warn(lang.entxt("PR_M11", localPath, jobId, instance.getHostName()));
        }
        logger.info(lang.entxt("END"));
    }

    private void dropRemoteFile(Instance instance) {
        logger.info(lang.entxt("START"));
        for (String file : listOfFilesToDrop(instance)) {
            remoteDrop(instance, file);
        }
        logger.info(lang.entxt("END"));
    }


    private void remoteDrop(Instance instance, String remotePath) {
        logger.info(lang.entxt("START"));
        try {
            // Both the existence check and the delete run on the node's host; a CLU100 or
            // IOException from either is logged as a warning and the next file is tried.
            if (!ClusterwareUtils.fileExists(remotePath, instance.getHostName(), logger, uc)) {
                logger.info(lang.entxt("PR_M17", instance.getHostName(), remotePath));
                return;
            }
            logger.info(lang.entxt("PR_M10", remotePath, jobId, instance.getHostName()));
            ClusterwareUtils.remoteDelete(remotePath, instance.getHostName(), logger, uc);
        } catch (CLU100 | IOException e) {
            logger.warn(lang.entxt("PR_M11", remotePath, jobId, instance.getHostName()));
        }
        logger.info(lang.entxt("END"));
    }
}
