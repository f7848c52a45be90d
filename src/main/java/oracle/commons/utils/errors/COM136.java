/*
 * Error for a failed run of a Windows service tool; the message shows the tool and what it
 * printed.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * values: the tool and what it printed.
 */
@AutoUpgExceptionMsg(msg = "Running the Windows service tool {0} failed: {1}")
public class COM136 extends CommonException {

    public COM136(final String tool, final String output) {
        super(null, new Object[]{tool, output}, null);
    }
}
