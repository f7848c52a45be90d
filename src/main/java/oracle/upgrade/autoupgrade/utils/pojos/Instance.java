/*
 * Immutable, serializable record of one database instance, holding its instance name, host name
 * and spfile.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;

public class Instance implements Serializable {
    private static final long serialVersionUID = 8883160694437146950L;
    private final String hostname;
    private final String instanceName;
    private final String spfile;

    public Instance(final String instanceName, final String hostname, final String spfile) {
        super();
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

    /**
     * Matches the instance name against the SID ignoring case, so "ORCL1" matches "orcl1"; a null
     * SID makes compareToIgnoreCase throw NullPointerException.
     */
    public boolean isLocalNode(final String oracleSID) {
        return instanceName.compareToIgnoreCase(oracleSID) == 0;
    }

    @Override
    public String toString() {
        // Prints host name, spfile and instance name, an order that differs from the constructor's
        // parameter order.
        return hostname + " " + spfile + " " + instanceName;
    }

}
