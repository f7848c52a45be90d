/*
 * Error for a failed patch installation; the message's {0} is the patch path and {1} the log path,
 * in constructor order.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.utils.errors.CommonException;

@AutoUpgExceptionMsg(msg = "Installing the patch {0} failed. See the log {1}")
public class PATCH111 extends CommonException {

    public PATCH111(final Path patch, final Path log) {
        super(null, new Object[]{String.valueOf(patch), String.valueOf(log)}, null);
    }
}
