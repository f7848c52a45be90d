/*
 * Abort error for a failed file copy; src and target fill {0} and {1} of the message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Copying file from [{0}] to [{1}] failed")
public class UPG1002 extends AutoUpgAbortException
{
    public UPG1002(final String src, final String target)
    {
        super(null, new String[]{src,target}, null);
    }
}
