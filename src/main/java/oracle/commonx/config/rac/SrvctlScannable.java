/*
 * Declares the read-only srvctl queries and RAC facts that SrvctlConfig implements;
 * setEnvVarsInSRVCTL is not part of it.
 */
package oracle.commonx.config.rac;

import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CommonException;

public interface SrvctlScannable {
    String getSrvctlConfigOutput() throws CommonException;

    String getEnvVarsInSrvctl() throws CommonException;

    Optional<String> getEnvVarsInSrvctl(String envKey) throws CommonException;

    String getInstancesStatus() throws CommonException;

    List<String> getSpfileLocation();

    String getSpfileLocationFromQuery();

    List<String> getNodeInstanceInfo();

    boolean isClusterDatabase();
}
