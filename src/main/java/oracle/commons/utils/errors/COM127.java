/*
 * Error for a folder that lacks space for a temporary file; MessageFormat groups the size's digits
 * by locale, so 1048576 shows as 1,048,576.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "There is not enough free space in {0} for a temporary file of {1} bytes")
public class COM127 extends CommonException {

    public COM127(final String path, final long size) {
        super(null, new Object[]{path, size}, null);
    }
}
