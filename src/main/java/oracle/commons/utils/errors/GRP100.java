/*
 * Error for a database without a recovery file destination; getMessage appends the caller's custom
 * text after the fixed message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The database has no recovery file destination, so a guaranteed restore point cannot be created")
public class GRP100 extends CommonException {

    public GRP100(final String customMsg) {
        super(null, null, customMsg);
    }
}
