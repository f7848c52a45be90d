/*
 * Error for missing steady data of a container; it carries no values and no cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The steady data of a container of the database is missing")
public class COM132 extends CommonException {

    public COM132() {
        super(null, null, null);
    }
}
