package oracle.patch.config;

import java.io.Serializable;

/**
 * How the new (target) home is installed: as a cluster home or not, and on which nodes.
 */
public class InstallSettings implements Serializable {

    /**
     * Fixed at 1. Change it only when the fields change in a way old serialized forms cannot be
     * read with.
     */
    private static final long serialVersionUID = 1L;

    private final boolean targetDbRac;
    /**
     * Kept as given, comma-separated. Nothing here splits or checks the node names.
     */
    private final String clusterNodes;

    /**
     * @param targetDbRac whether the database runs as a cluster database in the new home
     * @param clusterNodes the nodes of the cluster, separated by commas
     */
    public InstallSettings(final boolean targetDbRac, final String clusterNodes) {
        this.targetDbRac = targetDbRac;
        this.clusterNodes = clusterNodes;
    }

    public boolean isTargetDbRac() {
        return targetDbRac;
    }

    public String getClusterNodes() {
        return clusterNodes;
    }
}
