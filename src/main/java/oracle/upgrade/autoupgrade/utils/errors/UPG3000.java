/*
 * Abort error for a failed conversion of a non-CDB to a PDB, built either with no details or
 * wrapping the underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Converting the non-CDB to a PDB failed")
public class UPG3000 extends AutoUpgAbortException {

    public UPG3000() {
        super(null, null, null);
    }

    public UPG3000(final Throwable cause) {
        super(cause, null, null);
    }
}
