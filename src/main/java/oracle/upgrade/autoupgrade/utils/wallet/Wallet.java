/*
 * Carries Oracle wallet files and SQLNET.ora settings over from the source Oracle home to the
 * target Oracle home on every node. copyWallet drives the flow: for each node it merges SQLNET.ora
 * through an orchestrator, then copies EWALLET and CWALLET locally, including any WALLET_OVERRIDE
 * location, and copies them to the other nodes only for a clusterware resource. Orchestrators
 * report failures into the shared exceptionMap, which succeedOrDie turns into UPG1509. The
 * makeCopy flag set by the local copy gates the remote copy, so copyWalletLocally must run before
 * copyWalletOuterNodes. Each copied file's target path is stored in the job context under a
 * host-and-rollback key from getContextKey.
 */
package oracle.upgrade.autoupgrade.utils.wallet;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CLU100;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.WalletSqlNetMerger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterReplacerTarget;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.OHUpdater;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterFilesValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalFilesValidator;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1509;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 *
 * WALLET_ROOT parameter or SQLNET.ora file may contain reference that points to
 * other direction then ADMIN directory. The wallet file EWALLET.P12 and CWALLET.SSO should be copied there, if available.
 * Additionally the SQLNET.ora has WALLET_OVERRIDE parameter that points to dedicated location for wallet files. If this
 * is the case, the file mentioned there must be copied to the TARGET SQLNET destination.
 *
 */
public class Wallet extends BackBone {

    private final static Language lang = Language.getInstance();
    /**
     * Shared by every orchestrator this instance builds and read by succeedOrDie; nothing in this
     * class clears it, so an entry left by one node's merge also makes every later succeedOrDie
     * call throw.
     */
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private final ExecutionEnv sourceEnv, targetEnv;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;

    // flag : success copying between local nodes
    private boolean makeCopy = false;

    /**
     * Derives the source and target execution environments from the configuration and delegates to
     * the full constructor.
     */
    public Wallet(UpgradeConfig upgCfg, UpgLogger logger, int jobId) {
        this(upgCfg, logger, jobId, ExecutionEnv.getSourceEnv(upgCfg),
                ExecutionEnv.getTargetEnv(upgCfg));
    }

    /**
     * The environments are passed in directly, so the source and target homes can be supplied
     * independently of the configuration.
     */
    public Wallet(UpgradeConfig upgCfg, UpgLogger logger, int jobId, ExecutionEnv sourceEnv,
                  ExecutionEnv targetEnv) {
        super(jobId);
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.sourceEnv = sourceEnv;
        this.targetEnv = targetEnv;

    }

    /**
     * Returns the SQLNET.ora directory of the given environment
     */
    public Path init(ExecutionEnv env) {
        // "N/A" marks an unset TNS_ADMIN, so the directory falls back to
        // <ORACLE_HOME>/network/admin; for example, an unset TNS_ADMIN with home /u01/db19 gives
        // /u01/db19/network/admin.
        String tnsDirectory = env.getTNSAdmin().orElse("N/A");
        String sqlNetFileLocation;

        if (!tnsDirectory.equals("N/A")) {
            sqlNetFileLocation = tnsDirectory;
        } else {
            sqlNetFileLocation = String.join(Constants.FILE_SEP, env.getOracleHome(), "network", "admin");
        }
        logger.info(lang.entxt("WALLET_SQLNET_DIRECTORY", env.getOracleHome(), sqlNetFileLocation));
        return Paths.get(sqlNetFileLocation);
    }

    /**
     * Copying all Wallets
     */
    public void copyWallet() throws AutoUpgException {
        // The local node is compared by reference below, so only the Instance object that is
        // identical to this one takes the local path; any other object, even one describing the
        // same host, is handled as an outer node.
        Instance localInstance = upgCfg.getRACInfo().getLocalNode(upgCfg);

        // Modifying SQLNET.ora files
        for (Instance instance : upgCfg.getRACInfo().getNodes()) {
            if (localInstance == instance) {
                modifySqlNetLocally(instance);
            } else {
                modifySqlNetOuterNode(instance);
            }
        }

        // Copy Wallet to local location
        copyWalletLocally();

        // Reached only when copyWalletLocally returns normally, because it throws whenever the
        // local copy fails, so remote nodes never receive wallets after a failed local copy.
        if (upgCfg.getRACInfo().isClusterwareResource()) {
            // Copy Wallet for outer nodes
            copyWalletOuterNodes();
        }
    }

    /**
     * Modifying of SQLNET.ora on local node
     */
    public void modifySqlNetLocally(final Instance instance)
            throws AutoUpgException {

        logger.infoBoth("START");

        // Both directories are resolved afresh on each call, so TNS_ADMIN changes in the
        // environments are picked up per node.
        Path sourceSqlNetDir = init(sourceEnv);
        Path targetSqlNetDir = init(targetEnv);
        // Buffer handed to the merger; in this local variant no replacer receives it.
        StringBuilder tmpTarget = new StringBuilder();

        // Local merge pipeline: validate the source and target SQLNET.ora, prepare the files,
        // merge the wallet settings, then update Oracle-home references for this instance.
        Orchestrable orchestrator = FsOrchestratorBuilder.newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new LocalFilesValidator(upgCfg, logger,
                        sourceSqlNetDir, targetSqlNetDir,
                        NetworkFile.SQLNET))
                .terraformer(new LocalTerraformer(upgCfg,
                        logger, NetworkFile.SQLNET))
                .merger(new WalletSqlNetMerger(upgCfg,
                        logger, instance, getJob(),
                        NetworkFile.SQLNET.val(), tmpTarget))
                .contentUpdater(OHUpdater
                        .createDrainUpdater(logger, upgCfg, instance))
                .build();

        orchestrator.processFile();
        // Any failure the orchestrator recorded in exceptionMap becomes an exception here, before
        // the success message is logged.
        succeedOrDie();

        logger.info(lang.entxt("SQLNET_MOD_SUCCESS"));

        logger.infoBoth("END");
    }

    /**
     * Modifying of SQLNET.ora on outer nodes
     */
    void modifySqlNetOuterNode(final Instance instance)
            throws AutoUpgException {

        // Same directories as the local variant; the instance argument to the cluster components
        // selects the remote node.
        Path sourceSqlNetDir = init(sourceEnv);
        Path targetSqlNetDir = init(targetEnv);
        // Shared by the merger and the ClusterReplacerTarget below, so both work with the same
        // temporary target text for this node.
        StringBuilder tmpTarget = new StringBuilder();

        logger.infoBoth("START");

        // Cluster pipeline: the same stages as the local one, using cluster-aware validator and
        // terraformer, plus an fsReplacer that places the result on the remote node.
        Orchestrable orchestrator = FsOrchestratorBuilder.newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new ClusterFilesValidator(upgCfg, logger,
                        sourceSqlNetDir, targetSqlNetDir,
                        NetworkFile.SQLNET, instance))
                .terraformer(new ClusterTerraformer(upgCfg,
                        logger, NetworkFile.SQLNET, instance))
                .merger(new WalletSqlNetMerger(upgCfg,
                        logger, instance, getJob(),
                        NetworkFile.SQLNET.val(), tmpTarget))
                .contentUpdater(OHUpdater
                        .createDrainUpdater(logger, upgCfg, instance))
                .fsReplacer(new ClusterReplacerTarget(logger,
                        instance, tmpTarget, upgCfg))
                .build();

        orchestrator.processFile();
        succeedOrDie();

        logger.info(lang.entxt("SQLNET_MOD_SUCCESS"));

        logger.infoBoth("END");

    }

    private void succeedOrDie()
            throws AutoUpgException {
        // Throws on the first entry found, so when several exceptions are recorded the one wrapped
        // depends on HashMap iteration order; an empty map returns normally.
        for (Map.Entry<String, Exception> e : exceptionMap.entrySet()) {
            throw new UPG1509(e.getValue()).setStatusErrorMsg(
                    lang.txt("WALLET_ISSUE", upgCfg.getSID()));
        }
    }

    /**
     * Copying all Wallets locally
     */
    void copyWalletLocally() throws AutoUpgException {
        logger.info(lang.entxt("START"));

        // Copies from the source environment's discovered wallet directory to the target's, using
        // the WALLET_ rollback keys.
        boolean copyOK = copyWalletFiles(getWalletLocation(sourceEnv), getWalletLocation(targetEnv), false);
        // A null instance makes copyOverrideWallet copy on this machine instead of a remote node.
        boolean walletOverrideOK = copyOverrideWallet(null);
        // Both copies are always attempted before the combined result is taken, so a failure in
        // the first does not skip the second.
        makeCopy = copyOK && walletOverrideOK;

        if (!makeCopy) {
            logger.warn(lang.entxt("WALLET_ISSUE", upgCfg.getSID()), lang.txt("WALLET_ISSUE", upgCfg.getSID()));
        }

        logger.info(lang.entxt("STOP"));

        if (!makeCopy) {
            // The warning above is logged before the end marker and the exception, so the failure
            // is recorded even though the method aborts.
            throw new UPG1509().setStatusErrorMsg(lang.txt("WALLET_ISSUE", upgCfg.getSID()));
        }
    }

    private boolean copyOverrideWallet(Instance instance) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // The override copy runs only when the source SQLNET.ora enables SQLNET.WALLET_OVERRIDE;
        // the target file is read only in that case.
        SqlNetFile sourceSqlNet = SqlNetFile.getNewInstance(sourceEnv, logger);

        if (sourceSqlNet.getParameterBoolean(SqlnetParam.SQLNET_WALLET_OVERRIDE)) {
            SqlNetFile targetSqlNet = SqlNetFile.getNewInstance(targetEnv, logger);

            // Takes the DIRECTORY value of WALLET_LOCATION with environment variables substituted
            // for each side's environment.
            String sourceWalletLocation = sourceSqlNet.getPropertyValueWithReplacement(sourceEnv, SqlnetParam.WALLET_LOCATION, "DIRECTORY");
            String targetWalletLocation = targetSqlNet.getPropertyValueWithReplacement(targetEnv, SqlnetParam.WALLET_LOCATION, "DIRECTORY");
            logger.info(lang.entxt("WALLET_OVERRIDE", sourceWalletLocation, targetWalletLocation));

            // A missing location returns false; locally this fails the whole local copy, while
            // copyWalletOuterNodes ignores the result.
            if (sourceWalletLocation == null) {
                logger.info(lang.entxt("WALLET_LOCATION_NOT_DEFINED", sourceSqlNet.toString()));
                return false;
            }
            if (targetWalletLocation == null) {
                logger.info(lang.entxt("WALLET_LOCATION_NOT_DEFINED", targetSqlNet.toString()));
                return false;
            }
            if (instance == null) {
                // Local case: both files are copied through copyWalletFiles with the OVERRIDE_
                // rollback keys.
                return copyWalletFiles(sourceWalletLocation, targetWalletLocation, true);
            } else {
                Path sourceE = WalletFile.EWALLET.getFileName(sourceWalletLocation);
                Path sourceC = WalletFile.CWALLET.getFileName(sourceWalletLocation);
                Path targetE = WalletFile.EWALLET.getFileName(targetWalletLocation);
                Path targetC = WalletFile.CWALLET.getFileName(targetWalletLocation);
                try {
                    // Remote case copies file by file; a failure inside the helper is only logged,
                    // and only thrown exceptions reach the catch below.
                    copyWalletToTargetToRemoteNode(instance, sourceE, targetE, RollBackList.OVERRIDE_EWALLET);
                    copyWalletToTargetToRemoteNode(instance, sourceC, targetC, RollBackList.OVERRIDE_CWALLET);
                    return true;
                } catch (Exception e) {
                    throw AutoUpgException.convertToUpgrade(new IO102(e));
                }
            }
        } else {
            logger.info(lang.entxt("WALLET_OVERRIDE_NOT_FOUND"));
        }
        // Without an override there is nothing to copy, which counts as success so it does not
        // block the local copy.
        return true;
    }

    /**
     * Modifying of Wallet on outer nodes
     */
    void copyWalletOuterNodes() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("WALLET_COPY"));

        // skip outer nodes in case we do not have any successful copy on local node
        if (!makeCopy) {
            return;
        }

        for (Instance instance : upgCfg.getRACInfo().getNodes()) {
            // The local node is recognised here by SID rather than by object identity as in
            // copyWallet, and is skipped because copyWalletLocally already handled it.
            if (instance.isLocalNode(upgCfg.getSID())) {
                logger.info(lang.entxt("ORATAB_M1", instance.getHostName()));
            } else {
                copyWalletToNode(instance);
                // The boolean result is discarded, so a missing override location on a remote node
                // does not stop the loop.
                copyOverrideWallet(instance);
            }
        }

        logger.info(lang.entxt("END") + lang.entxt("WALLET_COPY"));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Copies the wallet files to the given remote node.
     * Nothing is copied when source and target wallet directories are the same and exist on the node.
     */
    private void copyWalletToNode(Instance instance) throws AutoUpgException {
        try {
            String hostname = instance.getHostName();
            logger.info(lang.entxt("START"));
            logger.info(lang.entxt("BEGIN") + hostname);
            Instance localInstance = upgCfg.getRACInfo().getLocalNode(upgCfg);
            // Builds the source and target environments as seen from the remote instance, so the
            // wallet location is resolved for that node's homes.
            String source = getWalletLocation(sourceEnv.getEnvForInstance(localInstance, instance));
            String target = getWalletLocation(targetEnv.getEnvForInstance(localInstance, instance));
            boolean remoteSourceExists = ClusterwareUtils.directoryExists(source, hostname, logger, upgCfg);
            boolean remoteTargetExists = ClusterwareUtils.directoryExists(target, hostname, logger, upgCfg);

            // check if wallet files are located in same directory
            if (source.equals(target) && remoteSourceExists && remoteTargetExists) {
                logger.info(lang.entxt("WALLET_M1", source, hostname));
                return;
            }

            Path ewalletSource = WalletFile.EWALLET.getFileName(source);
            Path ewalletTarget = WalletFile.EWALLET.getFileName(target);
            // Each file is copied independently; a missing or already present EWALLET does not
            // prevent the CWALLET attempt.
            copyWalletToTargetToRemoteNode(instance, ewalletSource, ewalletTarget, RollBackList.WALLET_EWALLET);

            Path cwalletSource = WalletFile.CWALLET.getFileName(source);
            Path cwalletTarget = WalletFile.CWALLET.getFileName(target);
            copyWalletToTargetToRemoteNode(instance, cwalletSource, cwalletTarget, RollBackList.WALLET_CWALLET);
            logger.info(lang.entxt("END") + hostname);
            logger.info(lang.entxt("STOP"));

        } catch (Exception e) {
            throw AutoUpgException.convertToUpgrade(new IO102(e));
        }
    }

    /**
     * Copies one file on the given node without overwriting: a missing source returns quietly, an
     * existing target is only compared and reported, and a missing target directory is created
     * first. Failures to create the directory or copy are logged as warnings rather than thrown;
     * only exceptions from the existence checks and comparison propagate.
     */
    private void copyWalletToTargetToRemoteNode(Instance instance, Path source, Path target, RollBackList context) throws Exception {
        String hostname = instance.getHostName();

        // source file does not exist
        final boolean sourceExists = ClusterwareUtils.fileExists(source.toString(), hostname, logger, upgCfg);
        if (!sourceExists) {
            logger.info(lang.entxt("FILE_DOES_NOT_EXIST_M1", source.toString(), hostname));
            return;
        }

        // If file exist on target, compare source and target
        final boolean targetExists = ClusterwareUtils.fileExists(target.toString(), hostname, logger, upgCfg);
        if (targetExists) {
            // Identical files log info and different files log a warning; in both cases the
            // existing target is left untouched.
            if (UpgradeUtilities.compareFiles(source, target, logger)) {
                logger.infoBoth("FILE_EXISTS_M1", target, hostname);
            } else {
                logger.warnBoth("FILE_EXISTS_M1", target, hostname);
            }
            return;
        }

        // If you are here, we need to copy the file form source to target node.
        // Check if target directory exists, if not, create it.
        final Path targetDir = target.getParent();
        boolean targetDirExists = ClusterwareUtils.directoryExists(targetDir.toString(), hostname, logger, upgCfg);

        if (!targetDirExists) {
            try {
                // A false result is converted into an IOException so it shares the warning and
                // early return with a thrown CLU100.
                if (!ClusterwareUtils.remoteMkDirs(targetDir.toString(), hostname, logger, upgCfg)) {
                    throw new IOException(lang.entxt("MKDIR_FAILED_M1", targetDir, hostname));
                }
            } catch (CLU100 | IOException e) { // note: this will catch IOException as well as MKDIR_FAILED_M1
                logger.warn(lang.entxt("MKDIR_FAILED_M1", targetDir, hostname),
                        lang.txt("MKDIR_FAILED_M1", targetDir, hostname));
                return;
            }

        }

        // Check if we can write to target directory and read from source directory.
        final boolean sourceIsReadable = ClusterwareUtils.remoteFileIsReadable(source.toString(), hostname, logger, upgCfg);
        final boolean targetDirIsWriteable = ClusterwareUtils.remoteFileIsWriteable(targetDir.toString(), hostname, logger, upgCfg);
        // Both the source and the target directory are checked before copying; if either check
        // fails, the copy is skipped with a warning.
        if (sourceIsReadable && targetDirIsWriteable) {
            try {
                logger.info(lang.entxt("COPY_FILE_M1", source, target, hostname), lang.txt("COPY_FILE_M1", source, target, hostname));
                ClusterwareUtils.remoteLocalCopy(source.toString(), target.toString(), hostname, logger, upgCfg);
                // Recorded only after a successful copy, so rollback sees only files this job
                // created, e.g. key "node2-WALLET_CWALLET".
                addJobContext(getContextKey(upgCfg, instance, context), target.toString());
            } catch (CLU100 | IOException e) {
                logger.warn(lang.entxt("COPY_FILE_FAILED_M1", source.toString(), target.toString(), hostname), e,
                        lang.txt("COPY_FILE_FAILED_M1", source.toString(), target.toString(), hostname));
            }

        } else {
            logger.warn(lang.entxt("COPY_FILE_FAILED_M1", source.toString(), target.toString(), hostname),
                    lang.txt("COPY_FILE_FAILED_M1", source.toString(), target.toString(), hostname));
        }
    }

    /**
     * Return WALLET location.
     * The order how we discover wallet location and show logs:
     * 1. WALLET_ROOT (where this parameter is found)
     * 2. Wallet location from SQLNET.ora
     * 3. Last is, take < oracleBase | oracleHome > + < admin/dbName/wallet >.
     */
    public String getWalletLocation(ExecutionEnv env) {
      // Creates a new WalletUtilities on each call, so nothing from an earlier lookup is reused.
      return new WalletUtilities(upgCfg, logger).getWalletLocation(env);
    }

    private boolean copyWalletFiles(String source, String target, boolean override) throws AutoUpgException {
        AnyFile sourcePath, targetPath;
        try {
            // Symlinks are resolved first so two links to the same directory are recognised as one
            // location.
            sourcePath = AnyFile.newFile(UpgradeUtilities.getPathNoSymlinks(Paths.get(source)), sourceEnv, logger);
            targetPath = AnyFile.newFile(UpgradeUtilities.getPathNoSymlinks(Paths.get(target)), sourceEnv, logger);
        } catch (IOException e) {
            throw AutoUpgException.convertToUpgrade(new IO102(e));
        }

        try {
            // isSameFile needs both paths to exist; the equality branch covers identical paths
            // that do not exist yet, so in both cases nothing is copied and true is returned.
            if (AnyFile.exists(sourcePath) && AnyFile.exists(targetPath) && AnyFile.isSameFile(sourcePath, targetPath)) {
                logger.info(lang.entxt("WALLET_COPY_SOURCE_TARGET_SAME", source));
                return true;
            } else if (sourcePath.equals(targetPath)) {
                logger.info(lang.entxt("WALLET_COPY_SOURCE_TARGET_SAME", source));
                return true;
            }
        } catch (IOException e) {
            throw AutoUpgException.convertToUpgrade(new IO102(e));
        }

        // Target files are built with the target environment and source files with the source
        // environment, so each is accessed in its own context.
        AnyFile targetEwallet = WalletFile.EWALLET.getAnyFile(target, targetEnv, logger);
        AnyFile targetCwallet = WalletFile.CWALLET.getAnyFile(target, targetEnv, logger);

        // The override flag chooses OVERRIDE_ or WALLET_ rollback keys, keeping the two copies
        // apart in the job context.
        boolean eCopyOK = copyToTargetIfNecessary(
                WalletFile.EWALLET.getAnyFile(source, sourceEnv, logger),
                targetEwallet,
                override ? RollBackList.OVERRIDE_EWALLET : RollBackList.WALLET_EWALLET);
        boolean cCopyOK = copyToTargetIfNecessary(
                WalletFile.CWALLET.getAnyFile(source, sourceEnv, logger),
                targetCwallet,
                override ? RollBackList.OVERRIDE_CWALLET : RollBackList.WALLET_CWALLET);

        // Both copies have already run, so a failed EWALLET copy does not prevent the CWALLET
        // copy.
        return eCopyOK && cCopyOK;
    }

    /**
     * Local counterpart of copyWalletToTargetToRemoteNode, but it returns a result: true when the
     * source is absent, the target is identical, or the copy succeeded; false otherwise.
     */
    private boolean copyToTargetIfNecessary(AnyFile source, AnyFile target, RollBackList context) {
        final AnyFile targetDir = target.getParent();

        // source file does not exist
        if (!AnyFile.exists(source)) {
            // A source wallet that does not exist, for example no CWALLET.SSO, counts as success.
            logger.info(lang.entxt("FILE_DOES_NOT_EXIST", source.toString()));
            return true;
        }

        // If file exist on target, compare source and target
        if (AnyFile.exists(target)) {
            try {
                // An existing target is never overwritten: identical content is success, differing
                // content or a failed comparison is false.
                if (UpgradeUtilities.sameBinaryFile(source, target)) {
                    logger.info(lang.entxt("WALLET_COPY_IDENTICAL_FILE"));
                    return true;
                }
                logger.warn(lang.entxt("FILE_EXISTS", target), lang.txt("FILE_EXISTS", target));
                return false;
            } catch (IOException e) {
                logger.warn("WALLET_COPY_COMPARE_FAILED", e);
                return false;
            }
        }

        // If you are here, we need to copy the file form source to target node.
        // Check if target directory exists, if not, create it.
        if (!AnyFile.exists(targetDir)) {
            try {
                // createDirectories also creates missing parent directories; failure ends this
                // file's copy with false.
                AnyFile.createDirectories(targetDir);
            } catch (IOException e) {
                logger.warn(lang.entxt("MKDIR_FAILED", targetDir), lang.txt("MKDIR_FAILED", targetDir));
                return false;
            }
        }

        // Directory exist, check read and write access
        if (AnyFile.isReadable(source) && AnyFile.isWritable(targetDir)) {
            try {
                logger.info(lang.entxt("COPY_FILE", source, target), lang.txt("COPY_FILE", source, target));
                AnyFile.copy(source, target);
                // A null instance makes the key use the local node's host name.
                addJobContext(getContextKey(upgCfg, null, context), target.toString());
                return true;
            } catch (IOException e) {
                logger.warn(lang.entxt("COPY_FILE_FAILED", source.toString(), target.toString()), e, lang.txt("COPY_FILE_FAILED", source.toString(), target.toString()));
                return false;
            }
        }
        logger.warnBoth("COPY_FILE_FAILED", source.toString(), target.toString());
        return false;
    }

    public ExecutionEnv getSourceEnv() {
        return sourceEnv;
    }

    public ExecutionEnv getTargetEnv() {
        return targetEnv;
    }

    /**
     * Returns key that is used in job context
     */
    public static String getContextKey(UpgradeConfig uc, Instance instance, RollBackList rollBackKey) {
        // A null instance means the local node; the key is host name, dash, rollback name, e.g.
        // "node1" with OVERRIDE_CWALLET gives "node1-OVERRIDE_CWALLET".
        String instanceKey = (instance == null ? uc.getRACInfo().getLocalNode(uc) : instance).getHostName();
        return String.format("%s-%s", instanceKey, rollBackKey.name());
    }

    /**
     * Setter to set up the logic for copying to the remote nodes.
     */
    void setLocalCopySuccess() {
        // Lets copyWalletOuterNodes run without first calling copyWalletLocally in this instance.
        this.makeCopy = true;
    }
}
