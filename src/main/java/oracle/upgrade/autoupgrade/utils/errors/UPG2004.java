/*
 * Abort error raised when the job context lacks the step for reusing the data files; it takes a
 * custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The step of the reuse of the data files is missing from the job context")
public class UPG2004 extends AutoUpgAbortException {

    public UPG2004(final String customMsg) {
        super(null, null, customMsg);
    }
}
