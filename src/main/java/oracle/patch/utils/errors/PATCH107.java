/*
 * Error raised when a file lacks the expected installation details; its message shows the file
 * path as {0}.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.utils.errors.CommonException;

@AutoUpgExceptionMsg(msg = "The file {0} does not hold the expected installation details")
public class PATCH107 extends CommonException {

    public PATCH107(final Path file) {
        super(null, new Object[]{String.valueOf(file)}, null);
    }
}
