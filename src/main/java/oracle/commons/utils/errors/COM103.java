/*
 * Error for a file that could not be read, naming it and keeping the cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to read the file {0}")
public class COM103 extends CommonException {

    public COM103(final Throwable cause, final String file) {
        super(cause, new Object[]{file}, null);
    }
}
