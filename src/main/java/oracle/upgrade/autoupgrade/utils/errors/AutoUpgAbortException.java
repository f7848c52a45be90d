/*
 * Base for errors that end a job. Every constructor funnels into the (cause, values, customMsg)
 * form. getAction is fixed to ABORT and cannot be overridden. The cause text comes from the
 * language catalogue by key with the inherited replacements, in English or localised.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.utils.errors.Action;

public abstract class AutoUpgAbortException extends AutoUpgException
{

    private static final long serialVersionUID = 2425056716410227561L;
    
    AutoUpgAbortException()
    {
        // The cast is needed because a bare null would match the String, Object[] and Throwable
        // constructors equally; it picks the values form.
        this((Object[])null);
    }
    
    AutoUpgAbortException(final String customMsg)
    {
        this(null, null, customMsg);
    }
    
    AutoUpgAbortException(final Object[] values)
    {
        this(null, values, null);
    }
    
    AutoUpgAbortException(final Throwable cause)
    {
        this(cause,null,null);
    }
    
    AutoUpgAbortException(final Throwable cause, final Object[] values,final String customMsg)
    {
        super(cause, values, customMsg);
    }

    @Override
    public String getError() {
        return this.errorName;
    }

    @Override
    public String getCustomCause(boolean useEnglish) {
        return useEnglish
                ? lang.entxt(key,this.replacements)
                : lang.txt(key, this.replacements); 
    }

    @Override
    public final Action getAction() {
        return Action.ABORT;
    }
}
