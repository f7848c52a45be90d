/*
 * Error for a restore point that could not be created for lack of space in the recovery area.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Creating the guaranteed restore point failed for lack of space in the recovery area")
public class GRP105 extends CommonException {

    public GRP105() {
        super(null, null, null);
    }
}
