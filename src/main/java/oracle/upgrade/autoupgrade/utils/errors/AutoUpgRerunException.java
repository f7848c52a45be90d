/*
 * Base for errors that ask for a rerun rather than an abort. It mirrors the abort base: its
 * constructors funnel into the three-argument form and the cause text comes from the language
 * catalogue. getAction is final and always returns RERUN.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.utils.errors.Action;

public abstract class AutoUpgRerunException extends AutoUpgException
{
    private static final long serialVersionUID = 7477360337446937682L;

    AutoUpgRerunException()
    {
        // The cast keeps the otherwise ambiguous null on the Object[] constructor.
        this((Object[])null);
    }

    AutoUpgRerunException(final String customMsg)
    {
        this(null, null, customMsg);
    }

    AutoUpgRerunException(final Object[] values)
    {
        this(null, values, null);
    }

    AutoUpgRerunException(final Throwable cause)
    {
        this(cause,null,null);
    }

    AutoUpgRerunException(final Throwable cause, final Object[] values,final String customMsg)
    {
        super(cause, values, customMsg);
    }

    @Override
    public final Action getAction() {
        return Action.RERUN;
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
 }
