/*
 * Error for a failed generation of the database's PFILEs; it has no placeholders and keeps the
 * cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Generating the PFILEs of the database failed")
public class COM130 extends CommonException {

    public COM130(final Throwable cause) {
        super(cause, null, null);
    }
}
