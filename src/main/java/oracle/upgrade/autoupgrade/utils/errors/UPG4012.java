/*
 * Rerun error, built without details, for a cloned PDB that could not be opened in upgrade mode.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Opening the cloned PDB in upgrade mode failed")
public class UPG4012 extends AutoUpgRerunException {

    public UPG4012() {
        super(null, null, null);
    }
}
