package oracle.commonx.pojos;

public enum TaskState {
    /** Task is queued and not started. */
    QUEUED,
    /** Task is in its preparing phase. */
    PREPARING,
    /** Task is in progress. */
    IN_PROGRESS,
    /** Task has finished. */
    FINISHED,
    /** Task has failed. */
    FAILED;

    /** Returns true if <code>this</code> is <code>FINISHED</code> or <code>FAILED</code> */
    public boolean isDone() {
        // FAILED also counts as done, so callers waiting on isDone stop on failure as well as on
        // success; QUEUED, PREPARING and IN_PROGRESS are the only states still pending.
        return this == FINISHED || this == FAILED;
    }

}
