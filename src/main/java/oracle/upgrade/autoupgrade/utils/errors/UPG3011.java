/*
 * Abort error, built without details, for missing TDE passwords that the non-CDB to PDB conversion
 * needs.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The TDE passwords needed to convert the non-CDB to a PDB are missing")
public class UPG3011 extends AutoUpgAbortException {

    public UPG3011() {
        super(null, null, null);
    }
}
