/*
 * Internal abort error; the no-argument form passes a null cause and a null custom message,
 * leaving only the annotated text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg( msg="Internal Error Code, contact Oracle support")
public class UPG0600 extends AutoUpgAbortException
{
    public UPG0600(final Throwable cause, final String customMsg){
        super(cause,null,customMsg);
    }
    
    public UPG0600(){
        this(null,null);
    }
}
