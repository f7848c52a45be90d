package oracle.commonx.console.cmds.status;

/**
 * The reports of the status command: the run, the configuration, one job, one container of a job.
 */
public enum StatusReportType {
    /**
     * Picked by Status.execute from the command text. JOB and CONTAINER carry a job number.
     */
    GENERAL,
    CONFIG,
    JOB,
    CONTAINER
}
