/*
 * Error for a failure to save the auto-login keystore, keeping the cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Saving the auto-login keystore failed")
public class TDE106 extends CommonException {

    public TDE106(final Throwable cause) {
        super(cause, null, null);
    }
}
