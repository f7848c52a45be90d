/*
 * For each cluster node and each of four wallet file kinds, looks up in the job context the path
 * to which the file was copied, and skips the kinds that have no entry. On the local node the file
 * is deleted from disk; on other nodes it is deleted through clusterware remote delete. An IO or
 * CLU100 failure is only logged as a warning, so the remaining files and nodes are still handled
 * and the step itself does not fail.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Restore step that deletes, on every node, the wallet files that the job copied to the target
 * (recorded in the job context by the wallet copy of the drain).
 */
public class WalletRemoval extends BackBone implements RestoreStep {

    /**
     * This list sets the order of removal on each node; adding an entry here extends the removal
     * to another kind of wallet file.
     */
    private static final List<RollBackList> WALLET_FILES = Arrays.asList(RollBackList.WALLET_EWALLET,
            RollBackList.WALLET_CWALLET, RollBackList.OVERRIDE_EWALLET, RollBackList.OVERRIDE_CWALLET);

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public WalletRemoval(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        for (Instance instance : uc.getRACInfo().getNodes()) {
            for (RollBackList walletFile : WALLET_FILES) {
                // The key is built from the config, the node and the file kind, so only a path
                // recorded for this node and kind is removed.
                Optional<String> copied = getJobContext(Wallet.getContextKey(uc, instance, walletFile));
                if (!copied.isPresent()) {
                    continue;
                }
                logger.info(lang.entxt("WALLET_REMOVAL", copied.get(), instance.getHostName()));
                try {
                    // Decided by comparing the instance with the job's SID; Files.deleteIfExists
                    // does nothing if the file is already gone.
                    if (instance.isLocalNode(uc.getSID())) {
                        Files.deleteIfExists(Paths.get(copied.get()));
                    } else {
                        ClusterwareUtils.remoteDelete(copied.get(), instance.getHostName(), logger, uc);
                    }
                } catch (CLU100 | IOException e) {
                    // Only a warning, so one failed deletion does not stop the restore.
                    logger.warn(e.getMessage(), e);
                }
            }
        }
        logger.info(lang.entxt("END"));
    }
}
