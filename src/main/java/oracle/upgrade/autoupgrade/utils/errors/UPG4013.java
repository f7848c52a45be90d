/*
 * Abort error for a failed stop of a PDB clone's refresh; its only constructor wraps the
 * underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Stopping the refresh of the PDB clone failed")
public class UPG4013 extends AutoUpgAbortException {

    public UPG4013(final Throwable cause) {
        super(cause, null, null);
    }
}
