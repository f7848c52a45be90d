/*
 * Abort error for a failed PDB clone; its only constructor wraps the underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Cloning the PDB failed")
public class UPG4016 extends AutoUpgAbortException {

    public UPG4016(final Throwable cause) {
        super(cause, null, null);
    }
}
