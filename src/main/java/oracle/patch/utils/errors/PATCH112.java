/*
 * Error for a failed upgrade run, carrying the log path as the message's single argument {0}.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.utils.errors.CommonException;

@AutoUpgExceptionMsg(msg = "The upgrade run failed. See the log {0}")
public class PATCH112 extends CommonException {

    public PATCH112(final Path log) {
        super(null, new Object[]{String.valueOf(log)}, null);
    }
}
