/*
 * Error for a failure to create a PFILE from the running database's parameters, keeping the cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Creating the PFILE from the parameters of the running database failed")
public class COM131 extends CommonException {

    public COM131(final Throwable cause) {
        super(cause, null, null);
    }
}
