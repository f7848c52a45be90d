/*
 * Rerun error that DBState throws when the CONCURRENT preference cannot be set; its message names
 * the value, the database and the container.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Setting the CONCURRENT statistics preference of the database failed")
public class UPG1513 extends AutoUpgRerunException {

    public UPG1513(final String customMsg) {
        super(null, null, customMsg);
    }
}
