/*
 * Rerun error for a failed stop of redo apply on the standby databases, built from a custom
 * message alone or together with the underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Stopping the redo apply of the standby databases failed")
public class UPG2000 extends AutoUpgRerunException {

    public UPG2000(final String customMsg) {
        super(null, null, customMsg);
    }

    public UPG2000(final Throwable cause, final String customMsg) {
        super(cause, null, customMsg);
    }
}
