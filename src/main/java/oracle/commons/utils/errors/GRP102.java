/*
 * Error for a failed drop of the guaranteed restore point; it keeps the cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Dropping the guaranteed restore point failed")
public class GRP102 extends CommonException {

    public GRP102(final Throwable cause) {
        super(cause, null, null);
    }
}
