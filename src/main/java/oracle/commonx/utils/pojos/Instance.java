/*
 * Serializable, immutable record of one database instance: its name, the host it runs on and its
 * spfile. isLocalNode compares the instance name with a SID, ignoring case; RACPojo.getLocalNode
 * uses it to pick the entry for the current SID.
 */
package oracle.commonx.utils.pojos;

import java.io.Serializable;

public class Instance implements Serializable {

    private static final long serialVersionUID = 8883160694437146950L;
    private final String hostname;
    private final String instanceName;
    private final String spfile;

    /**
     * The instance name comes before the host name here, while toString prints the host first.
     */
    public Instance(String instanceName, String hostname, String spfile) {
        this.hostname = hostname;
        this.instanceName = instanceName;
        this.spfile = spfile;
    }

    public String getHostName() {
        return hostname;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getSpfile() {
        return spfile;
    }

    public boolean isLocalNode(String oracleSID) {
        // Example: an instance named "ORCL1" matches SID "orcl1".
        return instanceName.compareToIgnoreCase(oracleSID) == 0;
    }

    @Override
    public String toString() {
        return hostname + " " + spfile + " " + instanceName;
    }
}
