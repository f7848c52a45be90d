/*
 * Abort error for an instance not found on a host; instance, node and nodes fill {0}, {1} and {2}.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unknown instance {0} for hostname {1} in {2}")
public class UPG1009
        extends AutoUpgAbortException
{

    public UPG1009(final String instance, final String node, final String nodes)
    {
        super(null, new String [] {instance, node, nodes}, null);
    }

}
