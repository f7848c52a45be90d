/*
 * Error raised when changing a Windows service's account fails, carrying only a caller-supplied
 * custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Changing the account of the Windows service failed")
public class UPG1705 extends AutoUpgRerunException {

    public UPG1705(final String customMsg) {
        super(null, null, customMsg);
    }
}
