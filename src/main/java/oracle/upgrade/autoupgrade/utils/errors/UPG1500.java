/*
 * Error for a missing PFILE needed to raise COMPATIBLE; it takes no cause and no custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The PFILE needed to raise the COMPATIBLE parameter was not found")
public class UPG1500 extends AutoUpgAbortException {

    public UPG1500() {
        super(null, null, null);
    }
}
