/*
 * Error for a failed run of the service control utility; the array's first element fills in the
 * detail.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * values: the detail of the failure.
 */
@AutoUpgExceptionMsg(msg = "Running the srvctl utility failed: {0}")
public class COM135 extends CommonException {

    public COM135(final Throwable cause, final Object[] values) {
        super(cause, values, null);
    }
}
