/*
 * Error for a check whose result had an unexpected type; the message names the type and the
 * container.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The check returned a result of the unexpected type {0} in container {1}")
public class COM128 extends CommonException {

    public COM128(final String type, final String conName) {
        super(null, new Object[]{type, conName}, null);
    }
}
