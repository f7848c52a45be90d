/*
 * Error for a failed keystore creation; the message has no values and the cause is kept.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Creating the keystore failed")
public class TDE103 extends CommonException {

    public TDE103(final Throwable cause) {
        super(cause, null, null);
    }
}
