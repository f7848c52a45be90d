/*
 * Error for a named guaranteed restore point that does not exist; the name fills in the message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The guaranteed restore point {0} does not exist")
public class GRP107 extends CommonException {

    public GRP107(final String grpName) {
        super(null, new Object[]{grpName}, null);
    }
}
