/*
 * Error for a failed SQL statement, showing the message of its cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "A SQL statement failed: {0}")
public class SQL100 extends CommonException {

    public SQL100(final Throwable cause) {
        // The cause must not be null.
        super(cause, new Object[]{String.valueOf(cause.getMessage())}, null);
    }
}
