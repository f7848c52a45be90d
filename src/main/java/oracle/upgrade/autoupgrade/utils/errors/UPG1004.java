/*
 * Abort error for a job stopped by a stop signal; jobID fills {0} and e becomes the cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Job {0} stopped by stop signal")
public class UPG1004 extends AutoUpgAbortException
{
    public UPG1004(final String jobID, final Throwable e)
    {
        super(e, new String[]{jobID}, null);
    }
}
