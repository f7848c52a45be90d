/*
 * Serves fixed srvctl answers passed to the constructor, so ClusterDetails can parse prepared text
 * without running srvctl. Every getter returns its stored value unchanged, including null. No
 * getter throws, so the null fallbacks in ClusterDetails are reached only when null is passed in.
 */
package oracle.upgrade.autoupgrade.config.rac;

import java.util.List;
import java.util.Optional;

/**
 *
 * Srvctl information backed by fixed values.
 *
 * All the content in the fields is managed by the
 * caller.
 */
public class SrvctlStaticConfig implements SrvctlScannable {

    /**
     * Text laid out as srvctl would print it, with labeled lines such as "Type: RAC" for
     * ClusterDetails to match.
     */
    private final String srvctlConfigOutput;
    private final String srvctlEnvVars;
    private final String instancesStatus;

    /**
     * Rows in the "instance@spfile" form that getSpfileDetails splits.
     */
    private final List<String> spfileLocation;
    /**
     * Rows in the "instance@host@spfile" form that getNodeInstanceInfos splits.
     */
    private final List<String> nodeInstanceInfo;
    private final String spfileLocationFromQuery;
    private final boolean cluster;

    public SrvctlStaticConfig(String srvctlConfigOutput, String srvctlEnvVars, String instancesStatus, List<String> spfileLocation, List<String> nodeInstanceInfo, String spfileLocationFromQuery, boolean cluster) {
        this.srvctlConfigOutput = srvctlConfigOutput;
        this.srvctlEnvVars = srvctlEnvVars;
        this.instancesStatus = instancesStatus;
        this.spfileLocation = spfileLocation;
        this.nodeInstanceInfo = nodeInstanceInfo;
        this.spfileLocationFromQuery = spfileLocationFromQuery;
        this.cluster = cluster;
    }

    @Override
    public String getSrvctlConfigOutput() {
        return srvctlConfigOutput;
    }

    @Override
    public String getEnvVarsInSrvctl() {
        return srvctlEnvVars;
    }

    @Override
    public Optional<String> getEnvVarsInSrvctl(String envKey) {
        // We don't return this information
        return Optional.empty();
    }

    @Override
    public String getInstancesStatus() {
        return instancesStatus;
    }

    @Override
    public List<String> getSpfileLocation() {
        return spfileLocation;
    }

    @Override
    public String getSpfileLocationFromQuery() {
        return spfileLocationFromQuery;
    }

    @Override
    public List<String> getNodeInstanceInfo() {
        return nodeInstanceInfo;
    }

    @Override
    public boolean isClusterDatabase() {
        return cluster;
    }
}
