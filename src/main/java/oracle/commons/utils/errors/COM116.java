/*
 * Catch-all error for unexpected failures, built from a text detail or from a throwable.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unexpected error: {0}")
public class COM116 extends CommonException {

    public COM116(final String detail) {
        super(null, new Object[]{detail}, null);
    }

    /**
     * The message shows cause.toString(), e.g. "java.io.IOException: disk full", or the word null
     * for a null cause.
     */
    public COM116(final Throwable cause) {
        super(cause, new Object[]{String.valueOf(cause)}, null);
    }
}
