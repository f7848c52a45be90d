package oracle.commonx.jobManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;

/**
 * Helps calculate the number of databases, focuses only on Jobs and their stages
 */
public final class JobsReporter<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> {
    private final CommonSettings<?, ?, ?> settings;
    private final Map<Integer, JOB> jobsTable;
    private final Map<Integer, TaskState> restoreQueue;
    private final STAGE finalStage;
    private final STAGE setupStage;
    private final CONTEXT restoreContext;
    // Last reporter created
    public static JobsReporter<?, ?, ?> reporter = null;

    public JobsReporter(CommonSettings<?, ?, ?> settings, Map<Integer, JOB> jobsTable, Map<Integer, TaskState> restoreQueue,
                        STAGE setupStage, STAGE finalStage, CONTEXT restoreContext) {
        this.settings = settings;
        this.jobsTable = jobsTable;
        this.restoreQueue = restoreQueue;
        this.setupStage = setupStage;
        this.finalStage = finalStage;
        this.restoreContext =restoreContext;
        reporter = this;
    }

    public Map<Integer, JOB> getJobsTable() {
        return jobsTable;
    }

    /**
     * A CDB counts its PDBs plus one when the root is included, and a non-CDB counts one. For
     * example, a CDB with root and 3 PDBs plus one non-CDB gives 5.
     */
    public int totalDatabases() {
        return settings.getConfigEntries().stream().flatMapToInt(config -> {
            if (config.isCdb()) {
                int root = config.isIncludeCDBRoot() ? 1 : 0;
                return IntStream.of(root + config.getPdbList().size());
            }
            return IntStream.of(1);
        }).sum();
    }

    /**
     * @return The total number of non-cdb systems
     */
    public int totalNonCDBDatabases() {
        return settings.getConfigEntries().stream().flatMapToInt(config -> {
            if (config.isCdb()) {
                return IntStream.of(0);
            }
            return IntStream.of(1);
        }).sum();
    }

    /**
     * @return The total number of container databases
     */
    public int totalContainerDatabases() {
        return settings.getConfigEntries().stream().flatMapToInt(config -> {
            if (!config.isCdb()) {
                return IntStream.of(0);
            }
            int root = config.isIncludeCDBRoot() ? 1 : 0;
            return IntStream.of(root + config.getPdbList().size());
        }).sum();
    }

    /**
     * @return The total number of root databases
     */
    public int totalRootDatabases() {
        // Each CDB counts one only when isIncludeCDBRoot is set. Non-CDBs count zero.
        return settings.getConfigEntries().stream().filter(CommonConfig::isCdb).flatMapToInt(config -> IntStream.of(config.isIncludeCDBRoot() ? 1 : 0)).sum();
    }

    /**
     * @return The total number of PDB's
     */
    public int totalPDBs() {
        return settings.getConfigEntries().stream().filter(CommonConfig::isCdb).flatMapToInt(config -> IntStream.of(config.getPdbList().size())).sum();
    }

    /**
     * @return All the jobs from this Jobs Reporter
     */
    public List<JOB> getAllJobs() {
        // All the job lists below go through this method, so during a system restore they only see
        // jobs listed in systemRestoreJobs. A new list is returned, so changing it leaves
        // jobsTable untouched.
        if (!settings.isSystemRestore()) {
            return new ArrayList<>(jobsTable.values());
        } else {
            List<Integer> restoreJobs = settings.systemRestoreJobs();
            return jobsTable.values().stream()
                    .filter(job -> restoreJobs.contains(job.getJobId()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Returns the finished jobs from this Jobs Reporter
     *
     * @return A lists containing the jobs finished
     */
    public List<JOB> getFinishedJobs() {
        return getAllJobs().stream()
                .filter(JobsMonitor::checkForSuccessfulJob)
                .collect(Collectors.toList());
    }


    /**
     * Returns the running jobs from this Jobs Reporter
     *
     * @return A lists containing the running jobs
     */
    public List<JOB> getRunningJobs() {
        // ERROR and STOPPED jobs are excluded, as are jobs still in the setup stage. A job in the
        // final stage counts only while RUNNING, and every other job counts as running.
        return getAllJobs().stream()
                .filter(job -> {
                    final STAGE targetStage = calculateFinalStage();
                    if (job.getStatus() == Status.ERROR || job.getStatus() == Status.STOPPED)
                        return false;
                    else if (job.getStage() == setupStage)
                        return false;
                    else if (job.getStage() == targetStage)
                        return job.getStatus() == Status.RUNNING;
                    else
                        return true;
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns the pending jobs from this Jobs Reporter
     *
     * @return A lists containing the pending jobs
     */
    public List<JOB> getPendingJobs() {
        // Any non-failed, non-aborted job before the final stage is pending, so a job in an
        // intermediate stage appears here and in getRunningJobs. In the final stage only a job
        // with operation STOPPED and status FINISHED is excluded.
        return getAllJobs().stream()
                .filter(job -> {
                    final STAGE targetStage = calculateFinalStage();
                    if (job.getStatus() == Status.ERROR || job.getStatus() == Status.STOPPED)
                        return false;
                    else if (job.getStage() != targetStage)
                        return true;
                    else
                        return job.getOperation() != Operation.STOPPED || job.getStatus() != Status.FINISHED;
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns the scheduled jobs from this Jobs Reporter
     *
     * @return A lists containing the schedule jobs
     */
    public List<JOB> getScheduledJobs() {
        // Jobs that finished PREPARING but have not left the setup stage.
        return getAllJobs().stream()
                .filter(job -> job.getStage() == setupStage && job.getOperation() == Operation.PREPARING && job.getStatus() == Status.FINISHED)
                .collect(Collectors.toList());
    }

    /**
     * Returns the failed jobs from this Jobs Reporter
     *
     * @return A lists containing the failed jobs
     */
    public List<JOB> getFailedJobs() {
        return getAllJobs().stream()
                .filter(job -> job.getStatus() == Status.ERROR)
                .collect(Collectors.toList());
    }

    /**
     * Returns the aborted jobs from this Jobs Reporter
     *
     * @return A list containing the aborted jobs
     */
    public List<JOB> getAbortedJobs() {
        return getAllJobs().stream()
                .filter(job -> job.getStatus() == Status.STOPPED)
                .collect(Collectors.toList());
    }

    /**
     * Calculates the Stage of the final task for the run
     *
     * @return The last stage
     */
    public STAGE calculateFinalStage() {
        return this.finalStage;
    }


    public List<JOB> getJobsBeingRestored() {
        return getAllJobs().stream().filter(this::isJobBeingRestored).collect(Collectors.toList());
    }

    public List<JOB> getRestoredJobs() {
        // A job counts as restored only when it is no longer in an active restore, it finished
        // with operation STOPPED, and it carries the restore context.
        return getAllJobs().stream()
                .filter(job -> !isJobBeingRestored(job))
                .filter(job -> job.getOperation() == Operation.STOPPED)
                .filter(job -> job.getStatus() == Status.FINISHED)
                .filter(job -> job.getJobContext(restoreContext).isPresent())
                .collect(Collectors.toList());
    }

    /**
     * @param job The Job instance to check
     * @return True if that job is queued for restore and its restore has not finished or failed
     */
    public boolean isJobBeingRestored(JOB job) {
        // A job missing from the restore queue is not being restored. FINISHED and FAILED both
        // count as no longer in progress.
        final TaskState taskState = restoreQueue.get(job.getJobId());
        return taskState != null && taskState != TaskState.FINISHED && taskState != TaskState.FAILED;
    }

}
