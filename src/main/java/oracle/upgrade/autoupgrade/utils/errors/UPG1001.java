/*
 * Abort error for an invalid character set; the optional msg becomes the custom message, with no
 * placeholder values.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Invalid Character set")
public class UPG1001 extends AutoUpgAbortException
{
    public UPG1001()
    {
        super(null, null, null);
    }
    
    public UPG1001(final String msg)
    {
        super(null, null, msg);
    }
}
