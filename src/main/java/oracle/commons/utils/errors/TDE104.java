/*
 * Error for an auto-login keystore that failed to open; the cause is kept.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Opening the auto-login keystore failed")
public class TDE104 extends CommonException {

    public TDE104(final Throwable cause) {
        super(cause, null, null);
    }
}
