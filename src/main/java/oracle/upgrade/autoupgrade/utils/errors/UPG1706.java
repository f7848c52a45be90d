/*
 * Error for a failed start of a Windows service, raised either with no details or with a
 * caller-supplied custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Starting the Windows service failed")
public class UPG1706 extends AutoUpgRerunException {

    public UPG1706() {
        super(null, null, null);
    }

    public UPG1706(final String customMsg) {
        super(null, null, customMsg);
    }
}
