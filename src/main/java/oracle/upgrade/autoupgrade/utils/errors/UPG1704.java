/*
 * Rerun error for a failure to set the Windows service description; it holds a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Setting the description of the Windows service failed")
public class UPG1704 extends AutoUpgRerunException {

    public UPG1704(final String customMsg) {
        super(null, null, customMsg);
    }
}
