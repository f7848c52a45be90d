/*
 * Abort error for a runtime failure during post-upgrade fix-ups; customMsg is passed through as
 * the custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg( msg = "Runtime exception during Post-Upgrade Fix-Up execution")
public class UPG1322 extends AutoUpgAbortException
{

    public UPG1322(final String customMsg)
    {
        super(customMsg);
    }
}
