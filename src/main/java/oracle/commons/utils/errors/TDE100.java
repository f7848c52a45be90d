/*
 * Error for a failed read or update of the keystore secrets, keeping the cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Reading or updating the secrets of the keystore failed")
public class TDE100 extends CommonException {

    public TDE100(final Throwable cause) {
        super(cause, null, null);
    }
}
