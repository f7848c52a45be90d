/*
 * Error for an unsupported target version, whose value is passed for {0} of the message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The target version {0} is not supported")
public class UPG1607 extends AutoUpgAbortException {

    public UPG1607(final String targetVersion) {
        super(null, new Object[]{targetVersion}, null);
    }
}
