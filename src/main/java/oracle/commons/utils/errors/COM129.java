/*
 * Error for a container whose application containers could not be processed; only the container
 * name is shown.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The application containers of container {0} could not be processed")
public class COM129 extends CommonException {

    public COM129(final String conName) {
        super(null, new Object[]{conName}, null);
    }
}
