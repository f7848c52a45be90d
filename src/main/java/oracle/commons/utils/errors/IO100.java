/*
 * Error for an input or output failure while the database files are checked.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "An input or output error occurred while checking the files of the database: {0}")
public class IO100 extends CommonException {

    public IO100(final Throwable cause) {
        // The cause must not be null; when it has no message, the placeholder shows null.
        super(cause, new Object[]{String.valueOf(cause.getMessage())}, null);
    }
}
