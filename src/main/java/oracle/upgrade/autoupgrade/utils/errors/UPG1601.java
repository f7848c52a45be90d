/*
 * Rerun error for a failed srvctl change to the database's cluster configuration; it holds a
 * custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Changing the cluster configuration of the database with srvctl failed")
public class UPG1601 extends AutoUpgRerunException {

    public UPG1601(final String customMsg) {
        super(null, null, customMsg);
    }
}
