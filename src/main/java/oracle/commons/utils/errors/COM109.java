/*
 * Error for a file that could not be written, naming it and keeping the cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to write the file {0}")
public class COM109 extends CommonException {

    public COM109(final Throwable cause, final String file) {
        super(cause, new Object[]{file}, null);
    }
}
