/*
 * Abort error with code base UPG5001 that wraps the cause of an interruption; its message text
 * comes from the annotation.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * AutoUpgInterruptedException
 * Raised when an AutoUpgrade operation is interrupted
 */
@AutoUpgExceptionMsg(msg="AutoUpgrade operation was interrupted" )
public class AutoUpgInterruptedException extends AutoUpgAbortException
{
    public AutoUpgInterruptedException(final Throwable cause) {
        super(cause);
    }

    @Override
    protected String getErrorBase() {
        return "UPG5001";
    }
}
