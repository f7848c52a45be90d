/*
 * Abort error, with no cause or arguments, for a failure to open the database for the PDB
 * conversion.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Opening the database for the conversion to a PDB failed")
public class UPG3006 extends AutoUpgAbortException {

    public UPG3006() {
        super(null, null, null);
    }
}
