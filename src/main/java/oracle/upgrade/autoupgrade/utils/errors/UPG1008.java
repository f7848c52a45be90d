/*
 * Abort error for a failed target ORACLE_HOME creation; logFile fills {0} so the message points to
 * the log.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to create target ORACLE_HOME. For details, view the log file located at {0}")
public class UPG1008
        extends AutoUpgAbortException
{

    public UPG1008(final String logFile)
    {
        super(null, new String[]{logFile}, null);
    }

}
