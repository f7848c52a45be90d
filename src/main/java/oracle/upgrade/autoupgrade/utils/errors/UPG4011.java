/*
 * Abort error for a failed refresh of a PDB clone; its only constructor wraps the underlying
 * cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Refreshing the PDB clone failed")
public class UPG4011 extends AutoUpgAbortException {

    public UPG4011(final Throwable cause) {
        super(cause, null, null);
    }
}
