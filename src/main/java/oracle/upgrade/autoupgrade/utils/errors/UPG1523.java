/*
 * Rerun error for a failed restart of a PDB after the upgrade; it takes no arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Restarting the PDB after the upgrade failed")
public class UPG1523 extends AutoUpgRerunException {

    public UPG1523() {
        super(null, null, null);
    }
}
