/*
 * Abort error for a failed creation of a PDB, carrying a caller-supplied custom message and no
 * cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Creating the PDB failed")
public class UPG3004 extends AutoUpgAbortException {

    public UPG3004(final String customMsg) {
        super(null, null, customMsg);
    }
}
