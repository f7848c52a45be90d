/*
 * Abort error for a directory that could not be created; the directory is passed as the only
 * message argument, for the {0} placeholder.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Creating the directory {0} failed")
public class UPG1902 extends AutoUpgAbortException {

    public UPG1902(final String directory) {
        super(null, new Object[]{directory}, null);
    }
}
