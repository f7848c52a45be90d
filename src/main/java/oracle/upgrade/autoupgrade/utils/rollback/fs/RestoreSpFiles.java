/*
 * Puts back the spfiles backed up earlier, using entries kept in the job context. For each
 * instance, the key built by SPFILE_BACK_UP.createPrefix from the instance name holds a base64
 * string. Decoded and deserialized, that string gives a list of encoded backups. RollbackUtils
 * turns each backup into a BackupUnit with its original location, node name and file content.
 * Local files are written in place, and remote ones go through a temp file that is copied to the
 * node. ASM skips the whole step, and a shared source Oracle base config file system restores only
 * the local node's backups. Errors are logged, not thrown.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.BackupUnit;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.SpFileUtils;

public class RestoreSpFiles extends BackBone implements RestoreStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;


    public RestoreSpFiles(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    private void restoreLocalFile(Instance instance) {
        logger.info(lang.entxt("START"));
        // No stored entry means no backup was recorded for this instance; BPSF_M5 is logged and
        // the instance is skipped.
        Optional<String> data = getJobContext(RollBackList.SPFILE_BACK_UP.createPrefix(instance.getInstanceName()));
        if (!data.isPresent()) {
            logger.info(lang.entxt("BPSF_M5", instance.getInstanceName()));
            return;
        }
        try {
            // The catch is outside the loop, so one bad entry stops the restore of the remaining
            // entries for this instance.
            List<String> filesBackedUp = getListOfBackUpFiles(data.get());
            for (String backup : filesBackedUp) {
                BackupUnit backupUnit = RollbackUtils.restoreBackupFile(backup, logger);
                logger.info(filesBackedUp.toString());
                logger.info(lang.entxt("ROLLU_M2", backupUnit.getOriginalFileLocation(), backupUnit.getNodeName()));
                // restore local file
                Path destination = Paths.get(backupUnit.getOriginalFileLocation());
                // Files.write creates or truncates the file at the original location, so the
                // current spfile is overwritten with the backed-up bytes.
                Files.write(destination, backupUnit.getFileContent());
            }
        } catch (ClassNotFoundException | IOException | IllegalStateException e) {
            logger.warn(e.getMessage(), e);
        }
        logger.info(lang.entxt("END"));
    }

    private void restoreRemoteFile(Instance instance) {
        logger.info(lang.entxt("START"));
        Optional<String> data = getJobContext(RollBackList.SPFILE_BACK_UP.createPrefix(instance.getInstanceName()));
        if (!data.isPresent()) {
            logger.info(lang.entxt("BPSF_M5", instance.getInstanceName()));
            return;
        }
        try {
            List<String> filesBackedUp = getListOfBackUpFiles(data.get());
            for (String backup : filesBackedUp) {
                BackupUnit backupUnit = RollbackUtils.restoreBackupFile(backup, logger);
                logger.info(backupUnit.toString());
                logger.info(lang.entxt("ROLLU_M2", backupUnit.getOriginalFileLocation(), backupUnit.getNodeName()));
                // Example: node "node2" gives a temp file named with a fresh UUID followed by
                // "node2" in TEMP_DIR; the UUID keeps entries for the same node from sharing a
                // file.
                Path tempFile = Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()), UpgradeUtilities.genUUID() + backupUnit.getNodeName());
                try {
                    //Create temporary file
                    Files.write(tempFile, backupUnit.getFileContent());
                    //Copy to remote machine
                    ClusterwareUtils.copyTo(tempFile.toString(), backupUnit.getOriginalFileLocation(), backupUnit.getNodeName(), logger, uc);
                } finally {
                    // Runs even when the write or the copy fails; deleteIfExists copes with a
                    // write that never created the file.
                    Files.deleteIfExists(tempFile);
                }
            }
        } catch (ClassNotFoundException | CLU100 | IOException | IllegalStateException e) {
            logger.warn(e.getMessage(), e);
        }
        logger.info(lang.entxt("END"));
    }

    private List<String> getListOfBackUpFiles(String base64EncodedData) throws IOException, ClassNotFoundException {
        // Reverses the stored encoding: base64 to bytes, then Java deserialization, and the result
        // is cast to a list of backup strings.
        return (ArrayList) ObjectSerializer.deserialize(UpgradeUtilities.base64ToBytes(base64EncodedData));
    }

    @Override
    public void runStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));

        // ASM spfiles are not restored from these backups at all.
        if (SpFileUtils.isASM(uc, logger)) {
            logger.info(lang.entxt("BPSF_M4"));
            return;
        }
        try {
            // An IOException from the shared-file-system check is only logged, and the step falls
            // through to the per-node restore.
            if (ClusterwareUtils.isSourceOrabaseConfigSharedFileSystem(uc, logger)) {
                logger.info(lang.entxt("BPSF_M6"));
                restoreLocalFile(uc.getRACInfo().getLocalNode(uc));
                return;
            }
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }

        for (Instance instance : uc.getRACInfo().getNodes()) {
            // The node matching this SID is written directly; every other node needs the
            // temp-file-and-copy path.
            if (instance.isLocalNode(uc.getSID())) {
                restoreLocalFile(instance);
                continue;
            }
            restoreRemoteFile(instance);
        }
        logger.info(lang.entxt("END"));
    }
}
