/*
 * Error for a failed SPFILE creation from the PFILE. It is built either around the causing
 * exception or from a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Creating the SPFILE from the PFILE failed")
public class UPG1407 extends AutoUpgAbortException {

    public UPG1407(final Throwable cause) {
        super(cause, null, null);
    }

    public UPG1407(final String customMsg) {
        super(null, null, customMsg);
    }
}
