package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.util.function.Consumer;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Runs the file steps on the nodes of the database.
 */
public final class FsStepsUtils {

    private static final Language lang = Language.getInstance();

    private FsStepsUtils() {
    }

    /**
     * Runs the local action for the instance of this node and, when the database is a cluster
     * resource, the remote action for the instance of every other node.
     *
     * @param fileName the file that the actions handle
     */
    public static void execute(UpgradeConfig uc, UpgLogger logger, UpgradeJob job, String fileName,
                               Consumer<Instance> local, Consumer<Instance> remote) {
        for (Instance instance : uc.getRACInfo().getNodes()) {
            if (instance.isLocalNode(uc.getSID())) {
                logger.info(lang.entxt("FSS_LOCAL_NODE", fileName, instance.getHostName(), job.getJobId()));
                local.accept(instance);
            } else if (uc.getRACInfo().isClusterwareResource()) {
                logger.info(lang.entxt("FSS_REMOTE_NODE", fileName, instance.getHostName(), job.getJobId()));
                remote.accept(instance);
            }
        }
    }
}
