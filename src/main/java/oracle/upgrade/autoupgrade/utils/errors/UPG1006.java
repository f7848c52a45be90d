/*
 * Abort error for a dispatcher internal error; details become the custom message and e the cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "AutoUpgrade dispatcher internal error")
public class UPG1006  extends AutoUpgAbortException
{
    public UPG1006(final String details, final Throwable e)
    {
        super(e,null ,details);
    }
}
