/*
 * Error for a failed drop of the guaranteed restore point after the upgrade; it wraps the causing
 * exception.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Dropping the guaranteed restore point after the upgrade failed")
public class UPG1515 extends AutoUpgAbortException {

    public UPG1515(final Throwable cause) {
        super(cause, null, null);
    }
}
