package oracle.commons.utils.progress.pojos;

/**
 * The state of a task that a stage reports to the progress file.
 */
public enum CommonProgressStatus {
    RUNNING,
    FINISHED,
    ERROR
}
