/*
 * Abort error for a container name that matches none of the PDB lists; the three strings fill {0},
 * {1} and {2} in order.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Invalid container name: {0} pdbList {1} targetPdbNames {2}")
public class UPG1003 extends AutoUpgAbortException
{
    public UPG1003(final String conName, final String originalPdbNames, final String pdbNames)
    {
        super(null, new String[]{conName, originalPdbNames, pdbNames}, null);
    }
}
