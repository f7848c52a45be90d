/*
 * Abort error, built with no cause, arguments or custom message, for an aborted non-CDB to PDB
 * conversion.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The conversion of the non-CDB to a PDB was aborted")
public class UPG3007 extends AutoUpgAbortException {

    public UPG3007() {
        super(null, null, null);
    }
}
