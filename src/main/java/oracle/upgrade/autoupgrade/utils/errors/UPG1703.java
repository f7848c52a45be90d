/*
 * Rerun error for a failed creation of the Windows service; it holds a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Creating the Windows service failed")
public class UPG1703 extends AutoUpgRerunException {

    public UPG1703(final String customMsg) {
        super(null, null, customMsg);
    }
}
