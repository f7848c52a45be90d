/*
 * Abort error, built without details, for cloning a non-CDB older than 12.2 into a target CDB that
 * uses local undo.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "A source non-CDB older than 12.2 cannot be cloned into a target CDB that uses local undo")
public class UPG4015 extends AutoUpgAbortException {

    public UPG4015() {
        super(null, null, null);
    }
}
