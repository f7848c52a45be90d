/*
 * Error for a password-protected keystore that failed to open; the cause is kept.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Opening the password-protected keystore failed")
public class TDE105 extends CommonException {

    public TDE105(final Throwable cause) {
        super(cause, null, null);
    }
}
