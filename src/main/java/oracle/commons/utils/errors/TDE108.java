/*
 * Error for a PDB whose TDE keystore is not open with its master key, naming the PDB.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The TDE keystore of PDB {0} is not open with its master key")
public class TDE108 extends CommonException {

    public TDE108(final String pdbName) {
        super(null, new Object[]{pdbName}, null);
    }
}
