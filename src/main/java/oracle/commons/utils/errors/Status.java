/*
 * Immutable description of an error shown to the user: info, reason, cause, the action to take, an
 * error message and an execution-error flag. Each set method builds a new Status with one field
 * replaced, so callers must keep the returned object, and the receiver never changes.
 * CommonException creates one with empty info, reason and cause, its own action and its custom
 * message.
 */
package oracle.commons.utils.errors;

import java.io.Serializable;

/**
 * Immutable status of an error as shown to the user; every set method returns a new Status.
 */
public final class Status implements Serializable {

    /**
     * Kept fixed so that serialized instances stay readable; if it changes, older streams fail to
     * deserialize.
     */
    private static final long serialVersionUID = -2206349766410627713L;

    private final String info;
    private final String reason;
    private final String cause;
    private final Action action;
    private final String errorMsg;
    /**
     * False in the status that CommonException builds.
     */
    private final boolean executionError;

    public Status(final String info, final String reason, final String cause, final Action action,
                  final String errorMsg, final boolean executionError) {
        this.info = info;
        this.reason = reason;
        this.cause = cause;
        this.action = action;
        this.errorMsg = errorMsg;
        this.executionError = executionError;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Returns a copy, so a call whose result is discarded leaves the original status as it was.
     */
    public Status setInfo(final String info) {
        return new Status(info, reason, cause, action, errorMsg, executionError);
    }

    public String getReason() {
        return reason;
    }

    public Status setReason(final String reason) {
        return new Status(info, reason, cause, action, errorMsg, executionError);
    }

    public String getCause() {
        return cause;
    }

    public Status setCause(final String cause) {
        return new Status(info, reason, cause, action, errorMsg, executionError);
    }

    public Action getAction() {
        return action;
    }

    public Status setAction(final Action action) {
        return new Status(info, reason, cause, action, errorMsg, executionError);
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Status setErrorMsg(final String errorMsg) {
        return new Status(info, reason, cause, action, errorMsg, executionError);
    }

    public boolean isExecutionError() {
        return executionError;
    }

    public Status setExecutionError(final boolean executionError) {
        return new Status(info, reason, cause, action, errorMsg, executionError);
    }
}
