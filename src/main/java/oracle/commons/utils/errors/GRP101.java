/*
 * Error for a failed creation of the guaranteed restore point, with no values.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Creating the guaranteed restore point failed")
public class GRP101 extends CommonException {

    public GRP101() {
        super(null, null, null);
    }
}
