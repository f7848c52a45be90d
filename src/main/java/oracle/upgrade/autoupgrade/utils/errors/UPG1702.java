/*
 * Rerun error for a failed deletion of the Windows service; it holds a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Deleting the Windows service failed")
public class UPG1702 extends AutoUpgRerunException {

    public UPG1702(final String customMsg) {
        super(null, null, customMsg);
    }
}
