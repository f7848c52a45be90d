/*
 * Error for a failed import of TDE keys into a container, naming the container and keeping the
 * cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Importing the TDE keys into container {0} failed")
public class TDE101 extends CommonException {

    public TDE101(final Throwable cause, final String conName) {
        super(cause, new Object[]{conName}, null);
    }
}
