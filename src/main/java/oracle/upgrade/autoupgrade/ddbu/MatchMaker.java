package oracle.upgrade.autoupgrade.ddbu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Shares out the PDBs of a distributed upgrade among the nodes of the cluster: the node of this
 * run first, then the other nodes, up to the number of active nodes, one PDB a node in turn.
 */
public final class MatchMaker {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int maxActiveNodes;

    private MatchMaker(UpgradeConfig uc, UpgLogger logger, int maxActiveNodes) {
        this.uc = uc;
        this.logger = logger;
        this.maxActiveNodes = maxActiveNodes;
    }

    public static MatchMaker newInstance(UpgradeConfig uc, UpgLogger logger, int maxActiveNodes) {
        return new MatchMaker(uc, logger, maxActiveNodes);
    }

    /**
     * @return the PDBs of each host, in the order of the hosts
     */
    public Map<String, List<String>> matchPDBs() {
        Instance local = uc.getRACInfo().getLocalNode(uc);
        List<String> hosts = new ArrayList<>();
        // The local host always comes first, even when maxActiveNodes is below 1. The host list is
        // never empty, so the modulo below cannot divide by zero.
        hosts.add(local.getHostName());
        for (Instance instance : uc.getRACInfo().getNodes()) {
            // Hosts are unique by name and are taken in the order of getNodes.
            if (hosts.size() < maxActiveNodes && !hosts.contains(instance.getHostName())) {
                hosts.add(instance.getHostName());
            }
        }
        Map<String, List<String>> batches = new LinkedHashMap<>();
        // Every host gets an entry, and it stays empty when there are fewer PDBs than hosts.
        hosts.forEach(h -> batches.put(h, new ArrayList<>()));
        List<String> pdbs = uc.getPdbNamesList(Stage.DBUPGRADE);
        // Round robin. Example: hosts A and B with P1 to P5 give A: P1, P3, P5 and B: P2, P4.
        for (int i = 0; i < pdbs.size(); i++) {
            batches.get(hosts.get(i % hosts.size())).add(pdbs.get(i));
        }
        logger.info(lang.entxt("LOG_ONE_VALUE", batches));
        return batches;
    }
}
