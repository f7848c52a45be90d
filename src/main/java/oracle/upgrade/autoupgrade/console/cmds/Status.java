/*
 * Builds and prints the console "status" output, either a summary of all jobs or the details of
 * one job. The constructor parses the command once and resolves the job and its database settings
 * from the shared jobs table. execute then either reports an unknown job id or joins section
 * strings, each built from a localized text template. The short view shows progress, log locations
 * and job details, and the long view adds database info, parameter file changes and custom
 * actions. Job sections read job and uc without null checks, so they run only after execute has
 * confirmed that the job id exists.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.profiler.JvmMemoryProfiler;
import oracle.upgrade.autoupgrade.utils.profiler.ThreadsProfiler;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Command status
 *
 */
public final class Status extends Cmd {

    /**
     * Current settings
     */
    private final Settings settings;

    /**
     * Fake job id, indeed not a real one that exists in jobs table
     */
    private final boolean fakeJobId;

    /**
     * Whether the general status was requested
     */
    private final boolean generalStatus;

    /**
     * Job id
     */
    private final int jobId;

    /**
     * Job corresponding to input job id
     */
    private final Job job;

    /**
     * Upgrade target database
     */
    private final UpgradeConfig uc;

    /**
     * Current logger
     */
    private final UpgLogger logger;

    /***
     * Long output with -long
     */
    private final boolean longOutput;

    /***
     * Builds two new lines
     */
    private final String NL2 = System.lineSeparator() + System.lineSeparator();
    /***
     * Builds new line
     */
    private final String NL1 = System.lineSeparator();


    /**
     * Pattern to command status
     *
     */
    private static final Pattern pattern = Pattern.compile("status( -job( \\d+)( -long)?)?");

    /**
     * Default constructor
     *
     * @param cmd cmd line input by user
     * @param settings current settings
     */
    public Status(final String cmd, final Settings settings) {
        this.settings = settings;
        this.logger = settings.getLogger();
        // Only the exact string "status" selects the summary, so extra spaces or trailing words go
        // through the pattern instead.
        this.generalStatus = cmd.equals("status");
        if (this.generalStatus) {
            this.jobId = -1;
            this.longOutput = false;
            this.job = null;
            this.fakeJobId = false;
            this.uc = null;

            //No need to validate job id
            return;
        }
        //Pattern matcher
        final Matcher matcher = Status.pattern.matcher(cmd);

        //Matches
        if (matcher.find()) {
            // find accepts a match anywhere in the input. Group 2 includes the leading space and
            // is trimmed, so "status -job 101 -long" gives jobId 101 and long output. Plain
            // "status -job" matches only "status" and gives -1.
            this.jobId = matcher.group(2) != null ? Integer.parseInt(matcher.group(2).trim()) : -1;
            this.longOutput = matcher.group(3) != null;
        } else {
            this.jobId = -1;
            this.longOutput = false;
        }

        //Check if it is an invalid job
        if (this.jobId != -1) {
            // An id missing from the jobs table is marked fake; execute then prints an invalid-id
            // message instead of building sections, which would dereference the null job.
            this.fakeJobId = !AutoUpgMain.jobsTable.containsKey(jobId);

            //Get current job
            this.job = AutoUpgMain.jobsTable.get(jobId);

            //Get current uc
            if (this.fakeJobId) {
                this.uc = null;
            } else {
                this.uc = settings.getDbSettings(this.job.getDbname());
            }
        } else {
            // With no parseable id, the command is treated as an invalid job, and execute reports
            // id -1.
            this.fakeJobId = true;
            this.job = null;
            this.uc = null;
        }
    }


    /**
     * Print general status
     */
    private void generalStatus() {
        //Status result
        final StringBuilder result = new StringBuilder();
        result.append(AppContext.lang.txt("JOBMANAGER_STATUS_CONFIG", settings.getConfigFilePath(),
                settings.getAutoUpgLogs(), settings.getDepMode().name(),
                settings.sysParam(SysParameter.DB_UPGRADE_FATAL_ERRORS),
                settings.sysParam(SysParameter.DB_POST_UPGRADE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_UPGRADE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_RESTORE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_DROP_GRP_ABORT_TIMER))).append(Constants.NEW_LINE);

        //CDB/Non Cdbs
        int nonCDB = 0;
        int CDB = 0;
        // Each configured database is counted once, as either CDB or non-CDB; these counts do not
        // depend on whether a job exists for the database.
        for (UpgradeConfig uc : settings.getDbs()) {
            if (uc.isCdb()) {
                CDB++;
            } else {
                nonCDB++;
            }
        }

        //Successful jobs
        int jobsFinishesSuccessfully = 0;
        int jobsFinishesErrors = 0;
        int jobsRunning = 0;

        int processes = 0;

        for (Integer integer : AutoUpgMain.jobsTable.keySet()) {
            int jobId = integer;
            Job job = AutoUpgMain.jobsTable.get(jobId);

            // A job counts as successful only if it finished the last stage for the current mode:
            // POSTUPGRADE when isDeploy() holds, or PRECHECKS in ANALYZE mode. ERROR or ABORTED
            // counts as failed, and any other state, including a finish at another stage, counts
            // as running.
            if (job.getStage().equals(Stage.POSTUPGRADE.toString())
                    && job.getStatus().equals(oracle.commons.pojo.tracing.Status.FINISHED.toString())
                    && settings.isDeploy()) {
                jobsFinishesSuccessfully++;
            } else if (job.getStage().equals(Stage.PRECHECKS.toString())
                    && job.getStatus().equals(oracle.commons.pojo.tracing.Status.FINISHED.toString())
                    && settings.getDepMode().equals(DeployMode.ANALYZE)) {
                jobsFinishesSuccessfully++;
            } else if (job.getStatus().equals(oracle.commons.pojo.tracing.Status.ERROR.toString())
                    || job.getStatus().equals(oracle.commons.pojo.tracing.Status.ABORTED.toString())) {
                jobsFinishesErrors++;
            } else {
                jobsRunning++;
            }
        }

        result.append(AppContext.lang.txt("JOBMANAGER_STATUS_JOBS", settings.getDbs().size(), nonCDB, CDB, jobsFinishesSuccessfully,
                jobsFinishesErrors, jobsRunning)).append(Constants.NEW_LINE);
        String cpuUsage = "13%";
        result.append(AppContext.lang.txt("JOBMANAGER_STATUS_RESOURCES", ThreadsProfiler.getMaxThread(), JvmMemoryProfiler.getMemoryUsage(),
                cpuUsage, ThreadsProfiler.getCurrentThreadCount())).append(Constants.NEW_LINE);

        System.out.println(result);
    }

    /**
     * Short job status:
     * <ul>
     *     <li>Progress</li>
     *     <li>Log locations</li>
     *     <li>And information about here some debugging information: job errors and details</li>
     * </ul>
     */
    private void jobStatusShort() {
        //Print
        System.out.println(progressSection() + NL2
                + logsSection() + NL2
                + extraInfoSection() + NL1);
    }

    /**
     * Generates a long output job status:
     * <ul>
     *     <li>Source and target database infos</li>
     *     <li>Log locations</li>
     *     <li>Oracle parameter files to modify (in memory OR during upgrade for current database)</li>
     *     <li>Custom actions (before and after)</li>
     *     <li>And information about here some debugging information: job errors and details</li>
     * </ul>
     */
    private void jobStatusLong() {
        //Print
        System.out.println(dbInfoSection() + NL2
                + progressSection() + NL2
                + logsSection() + NL2
                + pfilesSection() + NL2
                + actionsSection() + NL2
                + extraInfoSection() + NL1);
    }

    @Override
    protected final void execute() {
        //It's invalid job? Abort the process
        if (this.fakeJobId && !generalStatus) {
            System.out.println(AppContext.lang.txt("INVALID_JOB_ID", String.valueOf(this.jobId)));
            return;
        }

        if (this.generalStatus) {
            generalStatus();
        } else {
            // The long view prints every short-view section plus database info, parameter files
            // and actions.
            if (this.longOutput) {
                jobStatusLong();
            } else {
                jobStatusShort();
            }
        }
    }

    /**
     * Shows job details and errors
     */
    private String extraInfoSection() {
        // Null and empty details are both shown as the localized "NONE" text.
        return AppContext.lang.txt("JOB_STATUS_EXTRA_INFO",
                (this.job.getDetails() != null && !this.job.getDetails().equals("")) ? this.job.getDetails() : AppContext.lang.txt("NONE"),
                (this.job.getErrorDetails() != null && !this.job.getErrorDetails().equals("")) ? this.job.getErrorDetails() : AppContext.lang.txt("NONE")
        );
    }

    /**
     * Show custom before actions and after actions
     */
    private String actionsSection() {
        return AppContext.lang.txt("JOB_STATUS_ACTIONS",
                this.uc.getBeforeAction(),
                this.uc.getAfterAction()
        );
    }

    /**
     * Shows parameters to be modified in the in memory pfile
     * or in the Oracle pfile
     */
    private String pfilesSection() {
        return AppContext.lang.txt("JOB_STATUS_PFILES",
                this.uc.getGlobalDelDuringUpgradePFile(),
                this.uc.getGlobalAddDuringUpgradePFile(),
                this.uc.getGlobalDelAfterUpgradePFile(),
                this.uc.getGlobalAddAfterUpgradePFile(),
                this.uc.getLocalDelDuringUpgradePFile(),
                this.uc.getLocalAddDuringUpgradePFile(),
                this.uc.getLocalDelAfterUpgradePFile(),
                this.uc.getLocalAddAfterUpgradePFile()
        );
    }

    /**
     * Show main database information
     */
    private String dbInfoSection() {
        return AppContext.lang.txt("JOB_STATUS_DB_INFO",
                this.jobId,
                this.uc.getDbName(),
                this.uc.getSID(),
                this.uc.getSourceHome(),
                this.uc.getSourceVersion(),
                this.uc.getTargetHome(),
                this.uc.getTargetVersion(),
                this.uc.isRunTimeZoneUpg() ? "YES" : "NO",
                this.uc.isRunUtlrp() ? "YES" : "NO",
                AutoUpgMain.restoreQueue.containsKey(this.jobId) ? "YES" : "NO",
                this.uc.isCdb() ? "YES" : "NO",
                this.uc.getPdbNamesList().toString()
        );
    }

    /**
     * Shows progress
     */
    private String progressSection() {
        // Must match the format of the job's formatted start and end times, or parsing fails and
        // the elapsed time falls back to -1.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yy/MM/dd HH:mm");
        List<Job> finishedJobs = JobsReporter.getFinishedJobs();

        long difference;
        try {
            //Difference naturally is given in minutes
            LocalDateTime startTime = LocalDateTime.parse(this.job.getFormattedStartTime(), formatter);
            // Unfinished jobs measure up to now; e.g. a start at 10:05 and a current time of 10:47
            // on the same day gives 42 minutes.
            LocalDateTime endTime =
                    !finishedJobs.contains(this.job) ? LocalDateTime.now() :
                            LocalDateTime.parse(this.job.getFormattedEndTime(), formatter);
            difference = ChronoUnit.MINUTES.between(startTime, endTime);
        } catch (Exception e) {
            this.logger.warn(e.getMessage(), e);
            difference = -1;
        }

        int pendingStages = calculatePendingStages(finishedJobs);

        return AppContext.lang.txt("JOB_STATUS_PROGRESS",
                this.job.getFormattedStartTime(),
                difference,
                this.job.getFormattedEndTime(),
                String.valueOf(this.job.getLastUpdate()),
                this.job.getStage(),
                this.job.getOperation(),
                this.job.getStatus(),
                pendingStages
        );
    }

    /**
     * Calculates how many stages of the job are pending:
     * <ul>
     *     <li>Check if is finished</li>
     *     <li>Depending on DB mode</li>
     * </ul>
     *
     * @return number of pending stages
     */
    private int calculatePendingStages(List<Job> finishedJobs) {
        // Finished jobs have nothing pending, whatever stage they stopped at.
        if (finishedJobs.contains(this.job)) { return 0;}
        // The current stage counts as pending; e.g. a final stage value of 9 and a current value
        // of 7 give 3. Stage.valueOf throws if the stored stage string is not a Stage constant
        // name.
        return JobsReporter.calculateFinalStage().getVal() - Stage.valueOf(this.job.getStage()).getVal() + 1;
    }

    /**
     * Shows log file location
     */
    private String logsSection() {
        // requireNonNull turns a missing job directory into an immediate NullPointerException; the
        // parent of that directory is shown as the first log location.
        File file = new File(Objects.requireNonNull(this.uc.path(Directories.JOB_DIRECTORY.name())));

        String stageLogs;
        // Each stage shows its own log directory; stages without a case here fall back to the job
        // directory.
        switch (Stage.valueOf(this.job.getStage())) {
            case SETUP -> stageLogs = this.uc.path(Directories.JOB_DIRECTORY.name());
            case GRP -> stageLogs = this.uc.path(Directories.GRP_DIR.name());
            case DRAIN -> stageLogs = this.uc.path(Directories.DRAIN_DIR.name());
            case PREUPGRADE -> stageLogs = this.uc.path(Directories.PREUPGRADE_DIR.name());
            case PRECHECKS -> stageLogs = this.uc.path(Directories.PRECHECKS_DIR.name());
            case PREFIXUPS -> stageLogs = this.uc.path(Directories.PREFIXUPS_DIR.name());
            case POSTCHECKS -> stageLogs = this.uc.path(Directories.POSTCHECKS_DIR.name());
            case POSTFIXUPS -> stageLogs = this.uc.path(Directories.POSTFIXUPS_DIR.name());
            case POSTUPGRADE -> stageLogs = this.uc.path(Directories.POSTUPGRADE_DIR.name());
            case DBUPGRADE -> stageLogs = this.uc.path(Directories.DBUPGRADE_DIR.name());
            default -> stageLogs = this.uc.path(Directories.JOB_DIRECTORY.name());
        }

        return AppContext.lang.txt("JOB_STATUS_LOGS_LOC",
                file.getParentFile().getAbsolutePath(),
                this.uc.path(Directories.JOB_DIRECTORY.name()),
                stageLogs,
                this.uc.path(Directories.TEMP_DIR.name())
        );
    }
}
