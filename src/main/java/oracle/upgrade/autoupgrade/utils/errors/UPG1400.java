/*
 * Abort error for a failed database job. It can be built with nothing, with a custom message, or
 * with a cause plus message, and none of these supply placeholder values.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg( msg = "Database job failed with errors")
public class UPG1400
        extends AutoUpgAbortException
{

    public UPG1400() {
        super();
    }
    
    public UPG1400(final String customMsg) {
        super(customMsg);
    }
    
    public UPG1400(final Throwable cause, final String customMsg) {
        super(cause, null, customMsg);
    }
}
