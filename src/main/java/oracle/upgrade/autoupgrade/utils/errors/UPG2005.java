/*
 * Abort error raised when the job context lacks the SCN needed to reuse the data files; it takes a
 * custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The SCN needed to reuse the data files is missing from the job context")
public class UPG2005 extends AutoUpgAbortException {

    public UPG2005(final String customMsg) {
        super(null, null, customMsg);
    }
}
