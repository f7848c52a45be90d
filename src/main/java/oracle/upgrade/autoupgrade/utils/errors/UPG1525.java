/*
 * Rerun error for a failed restart of the standby database after deployment; it takes no
 * arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Restarting the standby database after the deployment failed")
public class UPG1525 extends AutoUpgRerunException {

    public UPG1525() {
        super(null, null, null);
    }
}
