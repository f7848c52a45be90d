/*
 * Error for a failed stop of a Windows service, raised either with no details or with a
 * caller-supplied custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Stopping the Windows service failed")
public class UPG1707 extends AutoUpgRerunException {

    public UPG1707() {
        super(null, null, null);
    }

    public UPG1707(final String customMsg) {
        super(null, null, customMsg);
    }
}
