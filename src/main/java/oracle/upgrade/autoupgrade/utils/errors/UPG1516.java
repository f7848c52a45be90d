/*
 * Rerun error for a failed restart of the database after the upgrade; it takes no arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Restarting the database after the upgrade failed")
public class UPG1516 extends AutoUpgRerunException {

    public UPG1516() {
        super(null, null, null);
    }
}
