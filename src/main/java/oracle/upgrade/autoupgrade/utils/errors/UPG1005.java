/*
 * Abort error wrapping an unexpected runtime exception e; the stage name, database name and
 * details fill {0}, {1} and {2}.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Encountered an unexpected runtime exception in {0} phase of {1} : {2}")
public class UPG1005 extends AutoUpgAbortException
{
    public UPG1005(final String stageName, final String dbName, final String details, final Throwable e)
    {
        super(e, new String[]{stageName, dbName, details}, null);
    }
}
