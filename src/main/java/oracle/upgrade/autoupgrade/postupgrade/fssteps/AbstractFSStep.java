/*
 * Copies one file from a source directory to a target directory on every node of the database and
 * reports a status per instance. executeStep gives FsStepsUtils a local action, which records an
 * undo command and then copies, and a remote action for the other nodes. A copy is skipped when
 * the target file exists; otherwise it runs as a merge orchestration of validator, terraformer,
 * content updater and replacer. Failures land in exceptionMap under the instance name, and the
 * details read that map once executed is set.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.pojo.Directory;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.rollback.pojos.FileUndo;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.OHUpdater;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterFilesValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalFilesValidator;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that brings a file of the source home to the target home on every node of the
 * database. By default the file is copied, pointed at the target home, where the target has no
 * such file yet; a file the target already has is kept.
 */
public abstract class AbstractFSStep extends BackBone implements PostUpgradeStep {

    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    protected final UpgLogger logger;
    protected final NetworkFile networkFile;
    protected final Path sourceFstabDir;
    protected final Path targetFstabDir;
    /**
     * The map is keyed by instance name and handed to every orchestration built here; a key's
     * presence alone makes that instance FAILURE.
     */
    protected final Map<String, Exception> exceptionMap = new HashMap<>();
    /**
     * This flag stays false until executeStep finishes, so the details show PENDING for every node
     * before then.
     */
    private boolean executed = false;

    /**
     * @param sourceDir the network admin directory of the source, "N/A" for network/admin of the
     *                  source home
     * @param targetDir the same for the target
     */
    protected AbstractFSStep(UpgradeConfig uc, UpgLogger logger, int jobId, NetworkFile networkFile,
                             String sourceDir, String targetDir) {
        // For example, a sourceDir of null, empty or "N/A" with source home /u01/db19 gives
        // /u01/db19/network/admin.
        this(uc, logger, jobId, networkFile, adminDir(sourceDir, uc.getSourceHome(), "network", "admin"),
                adminDir(targetDir, uc.getTargetHome(), "network", "admin"));
    }

    protected AbstractFSStep(UpgradeConfig uc, UpgLogger logger, int jobId, NetworkFile networkFile,
                             Path sourceDir, Path targetDir) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        this.networkFile = networkFile;
        this.sourceFstabDir = sourceDir;
        this.targetFstabDir = targetDir;
    }

    /**
     * @return the configured directory, or the directory under the home when none is configured
     */
    protected static Path adminDir(String configured, String home, String... underHome) {
        if (configured != null && !configured.isEmpty() && !configured.equals("N/A")) {
            return Paths.get(configured);
        }
        return Paths.get(home, underHome);
    }

    /**
     * Brings the file to the target of the local node.
     */
    public void copyFileToTargetLocal(Instance instance) {
        Path target = targetFstabDir.resolve(networkFile.val());
        // An existing target is left as it is and no orchestration runs, so nothing is merged into
        // it.
        if (Files.exists(target)) {
            logger.info(lang.entxt("FSS_TARGET_KEPT", target, instance.getHostName()));
            return;
        }
        // exceptionMap is passed in so the orchestration reports into the same per-instance map
        // that the details read.
        FsOrchestratorBuilder.newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new LocalFilesValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile))
                .terraformer(new LocalTerraformer(uc, logger, networkFile))
                .contentUpdater(new OHUpdater(logger, uc, instance))
                .fsReplacer(new LocalFlusher(logger, instance.getInstanceName()))
                .build()
                .processFile();
    }

    /**
     * Brings the file to the target of another node.
     */
    public void copyFileToTargetRemote(Instance instance) {
        Path target = targetFstabDir.resolve(networkFile.val());
        try {
            // The existence check runs on the remote host; if the check itself throws, that node
            // is recorded as failed and no copy is tried.
            if (ClusterwareUtils.fileExists(target.toString(), instance.getHostName(), logger)) {
                logger.info(lang.entxt("FSS_TARGET_KEPT", target, instance.getHostName()));
                return;
            }
        } catch (IOException e) {
            exceptionMap.put(instance.getInstanceName(), e);
            return;
        }
        FsOrchestratorBuilder.newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new ClusterFilesValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile, instance))
                .terraformer(new ClusterTerraformer(uc, logger, networkFile, instance))
                .contentUpdater(new OHUpdater(logger, uc, instance))
                .fsReplacer(new ClusterFlusher(logger, instance, uc))
                .build()
                .processFile();
    }

    /**
     * Failures are not thrown: they show in the details of the step.
     */
    @Override
    public void executeStep() {
        logger.info(lang.entxt("START"));
        try {
            // recordUndo runs before the copy so the undo captures the target as it was; remote
            // nodes get no undo entry here.
            FsStepsUtils.execute(uc, logger, getJob(), networkFile.val(), instance -> {
                recordUndo(instance);
                copyFileToTargetLocal(instance);
            }, this::copyFileToTargetRemote);
        } catch (Exception e) {
            // An exception that escapes the node loop is charged to this configuration's instance
            // name; other nodes show SUCCESS unless they are in the map.
            logger.error(e.getMessage(), e);
            exceptionMap.put(uc.getInstanceName(), e);
        } finally {
            // executed is set in finally, so the status leaves PENDING even after a failure,
            // before setChangedAndNotify is called.
            executed = true;
            setChangedAndNotify();
            logger.info(lang.entxt("END"));
        }
    }

    /**
     * Keeps what a restore of the job needs to undo the change of the target file on this node: a
     * copy of the file as it is, or, when there is none, its removal.
     */
    private void recordUndo(Instance instance) {
        Path target = targetFstabDir.resolve(networkFile.val());
        // The default undo removes the target, which covers the case where the target does not
        // exist yet and the step creates it.
        String command = "rm -f " + ClusterwareUtils.shellQuote(target.toString());
        try {
            // For example, an existing listener.ora is copied with its attributes to
            // listener.ora.before_upgrade in the temporary directory, replacing any earlier copy.
            // The undo then becomes a cp -p of that copy back over the target.
            if (Files.isRegularFile(target)) {
                Path copy = uc.getPath(Directory.TEMP_DIR).resolve(networkFile.val() + ".before_upgrade");
                Files.copy(target, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                command = "cp -p " + ClusterwareUtils.shellQuote(copy.toString()) + " " + ClusterwareUtils.shellQuote(target.toString());
            }
        } catch (IOException e) {
            // If the backup cannot be made, no undo is registered at all, rather than one that
            // would delete the file.
            logger.warn(e.getMessage(), e);
            return;
        }
        // The undo is registered under the file name and tied to this node's host name.
        getJob().getUndoContainer().add(networkFile.val(), new FileUndo(instance.getHostName(), command));
    }

    @Override
    public String getMessage() {
        return lang.txt("NETWORKFILES_MSG");
    }

    @Override
    public String getDetails() {
        return details(false);
    }

    @Override
    public String getENDetails() {
        return details(true);
    }

    private String details(boolean english) {
        StringBuilder sb = new StringBuilder();
        String file = targetFstabDir.resolve(networkFile.val()).toString();
        for (Instance instance : uc.getRACInfo().getNodes()) {
            String name = instance.getInstanceName();
            // PENDING means executeStep has not finished, FAILURE means exceptionMap holds the
            // instance name, and SUCCESS covers everything else; the cause is that exception's
            // toString or the NONE text.
            PostStatus status = !executed ? PostStatus.PENDING : exceptionMap.containsKey(name) ? PostStatus.FAILURE : PostStatus.SUCCESS;
            // The english flag picks entxt over txt for every text, so getENDetails and getDetails
            // differ only in language.
            String statusText = english ? lang.entxt(status.name()) : lang.txt(status.name());
            String cause = exceptionMap.containsKey(name) ? exceptionMap.get(name).toString()
                    : english ? lang.entxt("NONE") : lang.txt("NONE");
            sb.append(english ? lang.entxt("FSS_DETAILS", uc.getDbName(), file, instance.getHostName(), statusText, cause)
                    : lang.txt("FSS_DETAILS", uc.getDbName(), file, instance.getHostName(), statusText, cause));
        }
        return sb.toString();
    }
}
