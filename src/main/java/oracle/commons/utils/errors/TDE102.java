/*
 * Error for a container's TDE keystore that failed to open, naming the container.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Opening the TDE keystore of container {0} failed")
public class TDE102 extends CommonException {

    public TDE102(final Throwable cause, final String conName) {
        super(cause, new Object[]{conName}, null);
    }

    /**
     * Used when there is no cause to keep.
     */
    public TDE102(final String conName) {
        super(null, new Object[]{conName}, null);
    }
}
