/*
 * Error for an input or output failure while a file is read or written.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "An input or output error occurred while reading or writing a file: {0}")
public class IO102 extends CommonException {

    public IO102(final Throwable cause) {
        // The cause must not be null; its message, or null when there is none, fills in the
        // placeholder.
        super(cause, new Object[]{String.valueOf(cause.getMessage())}, null);
    }
}
