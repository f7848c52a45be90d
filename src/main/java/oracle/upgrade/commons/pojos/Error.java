package oracle.upgrade.commons.pojos;

import oracle.commons.utils.errors.Action;

public class Error {

    private final String error;

    private final String cause;

    private final String action;

    public Error(String error, String cause, String action) {
        // Null fields become empty strings so that later string calls do not throw.
        this.error = error == null ? "" : error;
        this.cause = cause == null ? "" : cause;
        this.action = action == null ? "" : action;
    }

    public String getError() {
        return this.error;
    }

    public String getCause() {
        return this.cause;
    }

    public Action getAction() {
        // The action must name an Action constant once upper-cased; "N/A" or an
        // empty action makes valueOf throw IllegalArgumentException.
        return Action.valueOf(this.action.toUpperCase());
    }

    @Override
    public String toString() {
        return this.error + "|" + this.cause + "|" + this.action;
    }
}
