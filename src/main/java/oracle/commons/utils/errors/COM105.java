/*
 * Error for a database environment variable that could not be set; the array's first element fills
 * in the variable name.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * values: the name of the environment variable.
 */
@AutoUpgExceptionMsg(msg = "Unable to set the environment variable {0} of the database with srvctl")
public class COM105 extends CommonException {

    public COM105(final Throwable cause, final Object[] values) {
        super(cause, values, null);
    }
}
