/*
 * Base for AutoUpgrade errors built on CommonException, adding a Status that carries reason,
 * cause, info, action, error message and an execution-error flag. The main constructor fills the
 * reason with the localised custom cause and the error message with customMsg. convertToUpgrade
 * wraps an existing CommonException instead. The Status setters return this so calls can be
 * chained, and the abort and rerun subclasses fix the action.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.SkipExceptionMsg;
import oracle.commons.utils.errors.Action;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.Status;

@SkipExceptionMsg
public class AutoUpgException extends CommonException {

    private static final long serialVersionUID = -8887189543382909867L;
    
    /**
     * Starts as the status held by CommonException; each setter replaces this field with whatever
     * the matching Status call returns.
     */
    private Status status=super.status;
    
    /**
     * getCustomCause is virtual, so a subclass override such as the abort or rerun one produces
     * the reason while the object is still being built; customMsg may be null.
     */
    AutoUpgException(final Throwable cause, final Object[] values, final String customMsg) {
        super(cause, values, customMsg);
        setStatusReason(getCustomCause(false));
        setStatusErrorMsg(customMsg);
    }

    /**
     * An error with no code of its own, told by the given message alone.
     */
    public AutoUpgException(final String customMsg) {
        this(null, null, customMsg);
    }

    /**
     * Unlike the main constructor, this one sets no status reason or error message.
     */
    private AutoUpgException(CommonException e)
    {
        super(e);
    }
    
    public static AutoUpgException convertToUpgrade(final CommonException e)
    {
        return new AutoUpgException(e);
    }

    /**
     * Returns only the custom message, not the catalogue text, so it is null when none was given.
     */
    @Override
    public String getMessage() {
        return customMsg;
    }
    
    public String getAUCause(boolean useEnglish)
    {
        return getCustomCause(useEnglish);
    }
    
    public String getStatusInfo() {
        return status.getInfo();
    }

    public AutoUpgException setStatusInfo(final String statusInfo)
    {
        this.status=this.status.setInfo(statusInfo);
        return this;
    }

    public String getStatusReason() {
        return status.getReason();
    }

    public AutoUpgException setStatusReason(final String statusReason)
    {
        this.status=this.status.setReason(statusReason);
        return this;
    }
    
    public String getStatusCause() {
        return status.getCause();
    }

    public AutoUpgException setStatusCause(final String statusCause)
    {
        this.status=this.status.setCause(statusCause);
        return this;
    }

    public Action getStatusAction() {
        return status.getAction();
    }
    
    public AutoUpgException setStatusAction(final Action statusAction)
    {
        this.status=this.status.setAction(statusAction);
        return this;
    }
    
    public String getStatusErrorMsg() {
        return status.getErrorMsg();
    }

    public AutoUpgException setStatusErrorMsg(final String statusErrorMsg)
    {
        this.status=this.status.setErrorMsg(statusErrorMsg);
        return this;
    }
    
    public boolean isStatusExecutionError() {
        return status.isExecutionError();
    }

    public AutoUpgException setStatusExecutionError(final boolean isStatusExecutionError)
    {
        this.status=this.status.setExecutionError(isStatusExecutionError);
        return this;
    }
}
