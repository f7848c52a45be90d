/*
 * Error for a failure while listing the text index files to move; it wraps the exception that
 * caused it.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Creating the list of text index files to move failed")
public class UPG1519 extends AutoUpgAbortException {

    public UPG1519(final Throwable cause) {
        super(cause, null, null);
    }
}
