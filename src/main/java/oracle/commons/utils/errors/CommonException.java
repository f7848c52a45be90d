package oracle.commons.utils.errors;

import java.text.MessageFormat;
import java.util.regex.Matcher;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.annotations.SkipExceptionMsg;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgExceptionV2;

/**
 * Base of the error classes. Each concrete class is named after its error code (e.g. COM116, or
 * what {@link #getErrorBase()} returns) and carries its message in {@link AutoUpgExceptionMsg}, a
 * MessageFormat pattern filled with the values given to the constructor. The same message stands
 * in the error bundle under the key {@code <code>.CAUSE}.
 */
@SkipExceptionMsg
public class CommonException extends Exception {

    /**
     * Exceptions are serializable, so changing this number breaks reading exceptions saved before
     * the change.
     */
    private static final long serialVersionUID = -2851260735815407374L;

    protected static final Language lang = Language.getInstance();

    /**
     * Code shown to the user, e.g. UPG-1000 for class UPG1000.
     */
    protected final String errorName;

    /**
     * Key of the message in the error bundle, e.g. UPG1000.CAUSE.
     */
    protected final String key;

    /**
     * Values of the message placeholders, may be null.
     */
    protected final Object[] replacements;

    /**
     * Detail given by the thrower, may be null.
     */
    protected final String customMsg;

    /**
     * The status is built once from getAction() while the base constructor runs. Overrides
     * therefore must not read subclass fields, which are not yet set.
     */
    protected final Status status;

    /**
     * Message pattern of the class annotation, null for a class without one.
     */
    private final String msg;

    protected CommonException(final Throwable cause, final Object[] values, final String customMsg) {
        super(cause);
        // getErrorBase also runs during the base constructor, under the same rule.
        final String base = getErrorBase();
        final Matcher m = AutoUpgExceptionV2.EXCEPTION_NAME_PATTERN.matcher(base);
        // UPG1000 becomes UPG-1000, and a base the pattern does not match is kept as it is.
        this.errorName = m.matches() ? m.group(1) + "-" + m.group(2) : base;
        this.key = base + ".CAUSE";
        this.replacements = values;
        this.customMsg = customMsg;
        final AutoUpgExceptionMsg annotation = getClass().getAnnotation(AutoUpgExceptionMsg.class);
        // A class without the annotation keeps msg null, so getCustomCause returns the custom
        // message.
        this.msg = annotation == null ? null : annotation.msg();
        this.status = new Status("", "", "", getAction(), customMsg, false);
    }

    /**
     * Copies the error e, keeping its code, message, values, status, cause and stack trace.
     */
    protected CommonException(final CommonException e) {
        super(e.getCause());
        this.errorName = e.errorName;
        this.key = e.key;
        this.replacements = e.replacements;
        this.customMsg = e.customMsg;
        this.msg = e.msg;
        this.status = e.status;
        // The stack trace is copied so the copy points at the first throw site, not at this
        // constructor.
        setStackTrace(e.getStackTrace());
    }

    /**
     * @return the error code the class stands for; by default the simple class name
     */
    protected String getErrorBase() {
        return getClass().getSimpleName();
    }

    /**
     * @return the error code as shown to the user, e.g. UPG-1000
     */
    public String getError() {
        return errorName;
    }

    public Action getAction() {
        return Action.ABORT;
    }

    /**
     * The class message with its values filled in; the custom message for a class without one.
     * The annotation text is English, so useEnglish makes no difference here.
     */
    public String getCustomCause(final boolean useEnglish) {
        // MessageFormat treats a single quote as an escape, so an apostrophe in a pattern must be
        // written ''. Null replacements leave placeholders as "{0}".
        return msg == null ? customMsg : MessageFormat.format(msg, replacements);
    }

    /**
     * The error code and message, followed by the custom message if any.
     */
    @Override
    public String getMessage() {
        final String cause = getCustomCause(true);
        // Without an annotation the cause already is the custom message, so it is not repeated.
        // With one, the custom message follows after a space.
        return errorName + ": " + (msg == null || customMsg == null ? cause : cause + " " + customMsg);
    }
}
