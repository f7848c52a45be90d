/*
 * Rerun error for a failure to open the database; it holds only a custom message and no cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Opening the database failed")
public class UPG1401 extends AutoUpgRerunException {

    public UPG1401(final String customMsg) {
        super(null, null, customMsg);
    }
}
