/*
 * Error for an unsupported upgrade path; the source and target versions are passed as the values
 * for {0} and {1}.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Upgrading from version {0} to version {1} is not supported")
public class UPG1606 extends AutoUpgAbortException {

    public UPG1606(final String sourceVersion, final String targetVersion) {
        super(null, new Object[]{sourceVersion, targetVersion}, null);
    }
}
