package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.util.Map;
import java.util.function.Consumer;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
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
        // Nodes are handled one by one. Other nodes are skipped unless the database is a
        // clusterware resource. A skipped node has no exception, so evaluateExceptions counts it
        // as SUCCESS.
        for (Instance instance : uc.getRACInfo().getNodes()) {
            if (instance.isLocalNode(uc.getSID())) {
                logger.info(lang.entxt("FSS_LOCAL_NODE", fileName, instance.getHostName(), job.getJobId()));
                // An exception from either action is not caught here; it stops the loop for the
                // remaining nodes.
                local.accept(instance);
            } else if (uc.getRACInfo().isClusterwareResource()) {
                logger.info(lang.entxt("FSS_REMOTE_NODE", fileName, instance.getHostName(), job.getJobId()));
                remote.accept(instance);
            }
        }
    }

    /**
     * Every instance of the database starts PENDING.
     */
    public static void initStatusMap(UpgradeConfig uc, Map<String, PostStatus> statusMap) {
        // Existing entries for these instances are overwritten.
        for (Instance instance : uc.getRACInfo().getNodes()) {
            statusMap.put(instance.getInstanceName(), PostStatus.PENDING);
        }
    }

    /**
     * An instance with a failure is FAILURE, every other instance SUCCESS.
     */
    public static void evaluateExceptions(UpgradeConfig uc, Map<String, PostStatus> statusMap,
                                          Map<String, Exception> exceptionMap) {
        for (Instance instance : uc.getRACInfo().getNodes()) {
            String name = instance.getInstanceName();
            // Entries for names that are not among the nodes are left as they are.
            statusMap.put(name, exceptionMap.containsKey(name) ? PostStatus.FAILURE : PostStatus.SUCCESS);
        }
    }
}
