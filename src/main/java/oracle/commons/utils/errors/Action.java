package oracle.commons.utils.errors;

/**
 * What the user can do about a failed job: it is aborted for good, or it can be run again once
 * the cause is fixed.
 */
public enum Action {
    /**
     * CommonException returns ABORT; a subclass overrides getAction to allow RERUN.
     */
    ABORT,
    RERUN
}
