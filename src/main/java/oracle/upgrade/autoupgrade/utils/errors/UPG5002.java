/*
 * Abort error for a failed database query; its only constructor wraps the underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "A query of the database failed")
public class UPG5002 extends AutoUpgAbortException {

    public UPG5002(final Throwable cause) {
        super(cause, null, null);
    }
}
