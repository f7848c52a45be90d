/*
 * Rerun error, built without details, for a cloned PDB that could not be opened read write.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Opening the cloned PDB in read write mode failed")
public class UPG4010 extends AutoUpgRerunException {

    public UPG4010() {
        super(null, null, null);
    }
}
