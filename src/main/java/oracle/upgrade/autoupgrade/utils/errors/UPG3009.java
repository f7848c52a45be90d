/*
 * Abort error raised when the new PDB is not open or does not allow logins, which a custom message
 * describes.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The new PDB is not open or does not allow logins")
public class UPG3009 extends AutoUpgAbortException {

    public UPG3009(final String customMsg) {
        super(null, null, customMsg);
    }
}
