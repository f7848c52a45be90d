/*
 * Abort error raised when the plug-in compatibility check of the non-CDB reports violations, which
 * a custom message describes.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The plug-in compatibility check of the non-CDB found violations")
public class UPG3003 extends AutoUpgAbortException {

    public UPG3003(final String customMsg) {
        super(null, null, customMsg);
    }
}
