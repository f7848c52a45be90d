/*
 * Restore step that, for a distributed RAC upgrade, gathers the AutoUpgrade logs of every host
 * listed in the cached host metadata into the local job directory. For each host it runs the tool
 * remotely to zip that host's logs into its work directory. It then copies the zip into the local
 * temp directory and unzips it into a directory named after the host under the job directory. The
 * prefix fixed by the factory method ("done" or "restore") starts each zip name. A failure on one
 * host is logged as a warning and the loop moves on to the next host. The step ends early, after
 * logging why, when the database is not RAC, the upgrade is not distributed, or no host metadata
 * is cached.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.ZipTask;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class CopyRemoteLogs extends BackBone implements RestoreStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * First part of every zip file name; it is only ever set to "done" or "restore" by the two
     * factory methods.
     */
    private final String prefix;


    /**
     * Private, so instances come only from the two factory methods, which fix the prefix.
     */
    private CopyRemoteLogs(UpgradeConfig uc, UpgLogger logger, int jobId, String prefix) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        this.prefix = prefix;
    }

    public static CopyRemoteLogs newSuccessInstance(UpgradeConfig uc, UpgLogger logger, int jobId) {
        return new CopyRemoteLogs(uc, logger, jobId, "done");
    }

    public static CopyRemoteLogs newRestoreInstance(UpgradeConfig uc, UpgLogger logger, int jobId) {
        return new CopyRemoteLogs(uc, logger, jobId, "restore");
    }

    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        // Each of the three guards logs its reason and returns before the END message.
        if (uc.getRACInfo().getDbType() != DBType.RAC) {
            logger.info(lang.entxt("RRS_MX7"));
            return;
        }

        if (!UpgradeUtilities.isDistributedUpgrade(uc)) {
            logger.info(lang.entxt("RRS_MX8"));
            return;
        }

        // Host metadata comes from the shared cache under all_hosts_meta_info; if nothing was
        // stored there, there is no host to collect from.
        Optional<List<HostMeta>> opcMetas = getFromCache(ContextValues.all_hosts_meta_info);
        if (!opcMetas.isPresent()) {
            logger.info(lang.entxt("RRS_MX9"));
            return;
        }
        List<HostMeta> hostMetas = opcMetas.get();

        for (HostMeta hostMeta : hostMetas) {
            logger.info(lang.entxt("RRS_MX10", hostMeta.getHostname()));
            try {
                // 1. Prepare the ZIP file, at least in the remote
                String suffix = String.format("%s_%s_au_logs.zip", prefix, hostMeta.getHostname());
                String zipName = String.format("%s/%s", hostMeta.getWorkDir(), suffix);
                // Runs the jar found in the host's work directory with the JDK under the target
                // home and the host's own config file, and passes zipName after -d so the zip
                // lands in the work directory.
                String zipLogsCmd = String.format("%s/jdk/bin/java -jar %s/autoupgrade.jar -config %s/%s -zip -d %s", uc.getTargetHome(), hostMeta.getWorkDir(), hostMeta.getWorkDir(), hostMeta.getAuConfigFile(), zipName);
                logger.info(lang.entxt("RRS_MX3", zipLogsCmd));
                String cmdOutput = ClusterwareUtils.remoteExecute(zipLogsCmd, hostMeta.getHostname(), logger, new String[]{""}, uc);
                logger.info(cmdOutput);

                //2. Copy, locally,  the ZIP file
                Path tempFile = Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()), suffix);
                logger.info(lang.entxt("RRS_MX4", zipLogsCmd, tempFile));
                try {
                    // Pulls the remote zip into the local temp directory before anything is
                    // unpacked.
                    ClusterwareUtils.copyFrom(zipName, tempFile.toString(), hostMeta.getHostname(), logger, uc);
                    // 3. Create the directory structure under job
                    Path nodeDir = Paths.get(uc.path(UpgradeDirectory.JOB_DIRECTORY.name()), hostMeta.getHostname());
                    // createDirectories does nothing if the host directory already exists, so a
                    // second run reuses it.
                    Files.createDirectories(nodeDir);
                    logger.info(lang.entxt("RRS_MX11", hostMeta.getHostname(), nodeDir.toString()));
                    ZipTask.of(tempFile,nodeDir,logger).unzip();
                } finally {
                    // The temp zip is removed even when the copy or the unzip fails; if the copy
                    // never created it, Files.delete throws and the outer catch logs that.
                    Files.delete(tempFile);
                }
            } catch (Exception e) {
                // Catching every exception per host lets the remaining hosts still be processed.
                logger.warn(e.getMessage(), e);
            }
        }
        logger.info(lang.entxt("END"));
    }
}
