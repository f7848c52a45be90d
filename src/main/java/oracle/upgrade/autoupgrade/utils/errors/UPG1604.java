/*
 * Rerun error for a failed database restart. It can be made with nothing, with a custom message,
 * or with a cause plus a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Restarting the database failed")
public class UPG1604 extends AutoUpgRerunException {

    public UPG1604() {
        super(null, null, null);
    }

    public UPG1604(final String customMsg) {
        super(null, null, customMsg);
    }

    public UPG1604(final Throwable cause, final String customMsg) {
        super(cause, null, customMsg);
    }
}
