/*
 * Error for a failed flashback to the guaranteed restore point, built with or without the
 * underlying cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Flashing back the database to the guaranteed restore point failed")
public class GRP103 extends CommonException {

    public GRP103() {
        super(null, null, null);
    }

    public GRP103(final Throwable cause) {
        super(cause, null, null);
    }
}
