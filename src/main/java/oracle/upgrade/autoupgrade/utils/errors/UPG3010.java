/*
 * Abort error for a failed conversion of an application root to a PDB, carrying a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Converting the application root to a PDB failed")
public class UPG3010 extends AutoUpgAbortException {

    public UPG3010(final String customMsg) {
        super(null, null, customMsg);
    }
}
