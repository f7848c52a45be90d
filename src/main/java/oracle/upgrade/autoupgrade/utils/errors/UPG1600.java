/*
 * Error for a failed copy of the database's PFILE; it carries both the causing exception and a
 * custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Copying the PFILE of the database failed")
public class UPG1600 extends AutoUpgAbortException {

    public UPG1600(final Throwable cause, final String customMsg) {
        super(cause, null, customMsg);
    }
}
