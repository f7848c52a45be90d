/*
 * Error for a failed creation of a key pair; it keeps the cause and has no values.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Creating the key pair failed")
public class UPDATER102 extends CommonException {

    public UPDATER102(final Throwable cause) {
        super(cause, null, null);
    }
}
