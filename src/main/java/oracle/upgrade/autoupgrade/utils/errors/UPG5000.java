/*
 * Abort error, built without details, for a PDB that is not refreshable or whose refresh mode
 * could not be read.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The PDB is not refreshable, or its refresh mode could not be read")
public class UPG5000 extends AutoUpgAbortException {

    public UPG5000() {
        super(null, null, null);
    }
}
