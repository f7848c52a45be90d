package oracle.upgrade.autoupgrade.config.rac;

import java.util.List;
import java.util.Optional;

import oracle.upgrade.commons.errors.UpgException;

/**
 * Source of srvctl output and database spfile and node details for ClusterDetails. Any String
 * result may be null when srvctl yields nothing.
 */
public interface SrvctlScannable {
    /**
     *
     * @return srvctlOutput
     * @throws UpgException when srvctl cannot be run
     */
    String getSrvctlConfigOutput() throws UpgException;

    /**
     *
     * @return all environment variables for this instance
     * @throws UpgException when srvctl cannot be run
     */
    String getEnvVarsInSrvctl() throws UpgException;

    /**
     * @throws UpgException when srvctl cannot be run
     *
     * @param envKey - for instance TNS_ADMIN
     * @return Optional value
     */
    Optional<String> getEnvVarsInSrvctl(String envKey) throws UpgException;

    /**
     * @return getInstancesStatus
     * @throws UpgException when srvctl cannot be run
     */
    String getInstancesStatus() throws UpgException;

    /**
     *
     * @return spfileLocation
     */
     List<String> getSpfileLocation();

    /**
     *
     * @return SpfileLocationFromQuery
     */
    String getSpfileLocationFromQuery();

    /**
     *
     * @return getNodeInstanceInfo
     */
    List<String> getNodeInstanceInfo();

    /**
     *
     * @return whether this is a cluster database
     */
    boolean isClusterDatabase();


}
