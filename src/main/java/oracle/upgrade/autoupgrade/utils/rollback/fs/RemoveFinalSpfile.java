/*
 * For an in-place upgrade, deletes the spfile<name>.ora file kept under the dbs directory
 * ("database" on Windows) of the target Oracle base config. When the database is registered with
 * srvctl, it finds the current instance. If that instance's spfile is on ASM, it leaves it in
 * place. Otherwise it deletes the local file named after this SID and the file of every other node
 * on that node's host. Without srvctl registration only the local file is removed. Delete failures
 * are logged as warnings and never stop the step.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.errors.UPG1009;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.SpFileUtils;

public class RemoveFinalSpfile implements RestoreStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;

    public RemoveFinalSpfile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }

    @Override
    public void runStep() throws UPG1009 {
        logger.info(lang.entxt("START"));

        // Other work options return before the END message, and no file is touched.
        if (!uc.getWorkOption().isInPlaceUpgrade()) {
            return;
        }

        if (uc.getRACInfo().isRegisteredOnSrvctl()) {
            // Check if this is ASM or not.
            // The way AutoUpg uses to remove the spfile is different on ASM vs not ASM
            Instance myInstance = SpFileUtils.getCurrentInstance(uc);
            // The ASM answer picks the branch: a file-system spfile is deleted on every node,
            // while an ASM spfile is kept.
            boolean isASM = SpFileUtils.isASM(myInstance);
            if (isASM) {
                removeSpFileClusterwareASM(myInstance);
            } else {
                removeSpFileClusterwareFS(myInstance);
            }
        } else {
            removeSpFileLocally();
        }
        logger.info(lang.entxt("END"));
    }

    private void removeSpFileLocally() {
        logger.info(lang.entxt("START"));
        // The local file is always named after uc.getSID(), even in the clusterware branch.
        Path path = Paths.get(getPfileName(uc.getSID()));
        // Deleting only an existing file avoids the NoSuchFileException that Files.delete throws
        // for a missing one.
        if (Files.exists(path)) {
            logger.info(lang.entxt("PR_M4", path.toString(), jobId));
            try {
                Files.delete(path);
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        logger.info(lang.entxt("END"));
    }


    /**
     * Example: SID ORCL and base config /u01/base give /u01/base/dbs/spfileORCL.ora on Linux and
     * /u01/base/database/spfileORCL.ora on Windows.
     */
    private String getPfileName(String oracleSID) {
        String dirName;
        if (Constants.IS_WINDOWS) {
            dirName = "database";
        } else {
            dirName = "dbs";
        }
        return String.join(Constants.FILE_SEP, uc.getTargetOracleBaseConfig(), dirName, "spfile" + oracleSID + ".ora");
    }

    private void removeSpFileClusterwareFS(Instance myInstance) {
        logger.info(lang.entxt("START"));
        // The current node is handled locally first; the loop then skips it through equals, so it
        // is not deleted twice.
        removeSpFileLocally();
        for (Instance i : uc.getRACInfo().getNodes()) {
            if (i.equals(myInstance)) {
                continue;
            }
            // Each remote node's spfile is named after that node's instance name.
            String spfile = getPfileName(i.getInstanceName());
            try {
                // No existence check comes first here; any CLU100 or IOException is logged and the
                // next node is tried.
                ClusterwareUtils.remoteDelete(spfile, i.getHostName(), logger, uc);
            } catch (CLU100 | IOException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * We do nothing: an spfile stored in ASM is left in place.
     *
     * @param myInstance the current instance
     */
    private void removeSpFileClusterwareASM(Instance myInstance) {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("END"));
    }

}
