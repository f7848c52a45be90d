/*
 * Error for a failed copy of the database's wallet files. It can be made bare or around the
 * exception that caused it.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Copying the wallet files of the database failed")
public class UPG1509 extends AutoUpgAbortException {

    public UPG1509() {
        super(null, null, null);
    }

    public UPG1509(final Throwable cause) {
        super(cause, null, null);
    }
}
