/*
 * Error for a database upgrade that did not complete; it holds a custom message and no cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The database upgrade did not complete")
public class UPG1419 extends AutoUpgAbortException {

    public UPG1419(final String customMsg) {
        super(null, null, customMsg);
    }
}
