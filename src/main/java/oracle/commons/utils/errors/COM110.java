/*
 * Error for a version string rejected as invalid; the rejected text is shown in the message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The version {0} is not valid")
public class COM110 extends CommonException {

    public COM110(final String version) {
        super(null, new Object[]{version}, null);
    }
}
