/*
 * Abort error for a database whose open status does not suit the deploy mode; the four arguments
 * fill {0} to {3} in order.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database {0} currently has a status of {1}.  For {2} mode, open it with one of the following: {3}.")
public class CON4001 extends AutoUpgAbortException {

    public CON4001(Object sid, Object dbStatus, Object deployMode, Object reportableStatusList) {
        super(new Object [] {sid, dbStatus, deployMode, reportableStatusList});
    }
}
