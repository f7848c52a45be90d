/*
 * Abort error for a failed run of the non-CDB conversion script, carrying a caller-supplied custom
 * message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Running the conversion script of the non-CDB failed")
public class UPG3005 extends AutoUpgAbortException {

    public UPG3005(final String customMsg) {
        super(null, null, customMsg);
    }
}
