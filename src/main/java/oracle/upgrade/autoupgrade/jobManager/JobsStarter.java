/*
 * Starts one upgrade dispatcher per configured database on the shared scheduler, either by
 * creating new numbered jobs on a first run or by rescheduling unfinished jobs from the stored
 * jobs table on later runs. On a first run, databases and pluggable containers that cannot be
 * queried are dropped and the rest are health-checked. Each remaining database then gets a
 * sequential job id persisted to an index file, its paths, directories, job record and logger, and
 * a delayed schedule. The global jobsDone latch is sized to the job count and counted down here
 * for jobs never scheduled. Dispatchers are kept by lowercase database name.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.commons.utils.schema.Parameters;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.helpers.PreBootDBHealth;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.commons.pojo.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.commons.pojo.tracing.Status;

public final class JobsStarter {

    /**
     * Dispatchers keyed by lowercase database name; a later database with the same lowercased name
     * replaces the earlier entry.
     */
    private final Map<String, AutoUpgDispatcher> jobs = new HashMap<>();
    private final ScheduledExecutorService scheduler;
    private final ManageStatus manageStatus;
    private final UpgLogger logger;

    public JobsStarter(ScheduledExecutorService xscheduler, ManageStatus xmanageStatus, UpgLogger pLogger) {
        this.scheduler = xscheduler;
        this.manageStatus = xmanageStatus;
        this.logger = pLogger;
    }


    /**
     * Pruning runs before the config-path check, so it happens even when no configuration file was
     * given; in that case only a message is logged and no jobs or latch are created here.
     */
    public void startMainFlow() {

        removeDownDatabases();

        if (AutoUpgMain.settings.getConfigFilePath() == null) {
            logger.info(AppContext.lang.entxt("JOBMANAGER_DEMO_MODE"), AppContext.lang.txt("JOBMANAGER_DEMO_MODE"));
            return;
        }

        // The two branches are exclusive: a first run builds jobs from settings, any later run
        // works from the jobs already in the jobs table.
        if (AutoUpgMain.settings.isFirstExecution()) {
            firstExecution();
        } else {
            nonFirstExecution();
        }

    }


    /**
     * Does nothing in UPGRADE mode or after the first execution. Otherwise it removes entries from
     * the live settings lists through the iterators, which avoids a
     * ConcurrentModificationException while looping, so every later step only sees reachable
     * databases and containers.
     */
    private void removeDownDatabases() {
        if (AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)) return;
        if (!AutoUpgMain.settings.isFirstExecution()) return;
        Iterator<UpgradeConfig> itUc = AutoUpgMain.settings.getDbs().iterator();
        while (itUc.hasNext()) {
            UpgradeConfig uc = itUc.next();
            Database database = Database.useSource(logger, uc, Stage.SETUP.name());
            // For a container database the root status is queried first; an SQLException there
            // drops the whole database, while failures on a single PDB drop only that PDB.
            if (uc.isCdb()) {
                try {
                    database.getDbStatus("CDB$ROOT");
                    Iterator<String> itPdbs = uc.getPdbNamesList().iterator();
                    while (itPdbs.hasNext()) {
                        String conName = itPdbs.next();
                        try {
                            // In ANALYZE mode any PDB whose status is not OPEN is dropped, for
                            // example one reporting MOUNTED.
                            if (AutoUpgMain.settings.getDepMode().equals(DeployMode.ANALYZE)) {
                                String status = database.getDbStatus(conName);
                                if (!status.equalsIgnoreCase("OPEN")) {
                                    itPdbs.remove();
                                    String msj = AppContext.lang.entxt("JS_PDB_NOT_AVAILABLE", conName, uc.getDbName(), status);
                                    logger.error(msj);
                                    System.out.println(msj);
                                }
                            } else {
                                String openMode = database.getDbOpenMode(conName);
                                String status = database.getDbStatus(conName);
                                boolean containerReadWrite = openMode.equalsIgnoreCase("READ WRITE");
                                boolean isMounted = status.equalsIgnoreCase("MOUNTED");
                                boolean broken = false;
                                // Outside ANALYZE, PDB$SEED is dropped only when MOUNTED, since
                                // the seed is normally not read-write; any other PDB is dropped
                                // when it is MOUNTED or its open mode is not READ WRITE, such as
                                // READ ONLY.
                                if (conName.equalsIgnoreCase("PDB$SEED")) {
                                    if (isMounted) broken = true;
                                } else {
                                    if (!containerReadWrite || isMounted) broken = true;
                                }
                                if (broken) {
                                    itPdbs.remove();
                                    System.out.println(AppContext.lang.entxt("JS_PDB_NOT_AVAILABLE", conName, uc.getDbName(), status));
                                    logger.error(AppContext.lang.entxt("JS_PDB_NOT_AVAILABLE", conName, uc.getDbName(), status));
                                }
                            }
                        } catch (AutoUpgException | SQLException e) {
                            // A query error on one PDB removes just that PDB and moves on to the
                            // next one.
                            itPdbs.remove();
                            System.out.println(AppContext.lang.entxt("JS_INIT_ERR", uc.getDbName(), conName));
                            logger.error(AppContext.lang.entxt("JS_INIT_ERR", uc.getDbName(), conName));
                        }
                    }
                } catch (SQLException e) {
                    itUc.remove();
                    System.out.println(AppContext.lang.entxt("JS_DB_NOT_AVAILABLE", uc.getDbName()));
                    logger.error(AppContext.lang.entxt("JS_DB_NOT_AVAILABLE"), uc.getDbName());
                }
            } else {
                // For a non-container database only a status query by database name is made; an
                // SQLException removes it from the settings.
                try {
                    database.getDbStatus(uc.getDbName());
                } catch (SQLException e) {
                    itUc.remove();
                    System.out.println(AppContext.lang.entxt("JS_DB_NOT_AVAILABLE", uc.getDbName()));
                    logger.error(AppContext.lang.entxt("JS_DB_NOT_AVAILABLE"), uc.getDbName());
                }
            }
        }
    }


    /**
     * This is the first execution of the tool so we need to create jobs and launch them.
     */
    private void firstExecution() {
        // Every database is checked before exiting, so all unhealthy ones are reported in one run
        // instead of stopping at the first.
        boolean exitFlag = false;
        for (UpgradeConfig uc : AutoUpgMain.settings.getDbs()) {
            PreBootDBHealth dbHealth = new PreBootDBHealth(uc, logger, AutoUpgMain.settings.getDepMode());
            // Pre-boot verification is skipped in UPGRADE mode; in every other mode a failed check
            // blocks all jobs.
            boolean canWeQuery = !AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE);
            if (canWeQuery && !dbHealth.verifyDatabases()) {
                exitFlag = true;
                String data = String.join(",", dbHealth.getInvDatabases());
                String msg1 = AppContext.lang.entxt("JOBS_DBNOTMPTS", data);
                String msg2 = AppContext.lang.txt("JOBS_DBNOTMPTS", data);
                System.err.println(msg2);
                logger.error(msg1, msg2);
            }
        }
        if (exitFlag) {
            logger.warn(AppContext.lang.entxt("JS_1"));
            // A zero-count latch lets any await on jobsDone return at once, since no job will run.
            AutoUpgMain.jobsDone = new CountDownLatch(0);
            return;
        }
        // One count per database; the catch at the end releases the counts of databases that never
        // got scheduled.
        AutoUpgMain.jobsDone = new CountDownLatch(AutoUpgMain.settings.getDbs().size());
        // jobs starting "now" are spaced this many seconds apart
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        // Jobs with start time "now" are staggered by this gap, and in DEPLOY mode it becomes 80
        // seconds. Because globalDelay starts at minus the gap and each "now" job adds the gap
        // before the 1 second is added, three "now" jobs get delays of 1, 5 and 9 seconds, or 1,
        // 81 and 161 in DEPLOY mode.
        long timeDistance = 4;
        int scheduled = 0;
        if (AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY)) {
            timeDistance = 20 * timeDistance;
        }
        try {
            long globalDelay = (-1) * timeDistance;
            for (UpgradeConfig uc : AutoUpgMain.settings.getDbs()) {
                // The id is read from the index file, which saveJobId rewrites at the end of each
                // iteration; skipping that save would give the next database the same id.
                int jobId = calculateJobId();
                manageStatus.getStatus().setJobNo(uc.getDbName(), jobId);
                // Paths must be registered before the log directory is recorded, the directories
                // are created and the logger is built, since all of them read uc.path.
                addPaths(uc, jobId);
                manageStatus.getStatus().setLogDirectory(uc.getDbName(), uc.path(Directories.JOB_DIRECTORY.name()));
                // The job record must be in jobsTable before the finally block below looks it up
                // by id.
                saveJobData(jobId, uc);
                createDirTree(uc);
                LocalDateTime nowTime = LocalDateTime.now();
                LocalDateTime jobStartTime = nowTime;
                long seconds = 1;
                try {
                    if (uc.getStartTime().equalsIgnoreCase("now")) {
                        globalDelay = globalDelay + timeDistance;
                    } else {
                        // A fixed start time must match dd/MM/yyyy HH:mm:ss; seconds becomes the
                        // gap from now, so a time 600 seconds ahead with no earlier "now" job
                        // gives a delay of 596, because globalDelay is still -4.
                        LocalDateTime jobTime = LocalDateTime.parse(uc.getStartTime(), formatter);
                        seconds = ChronoUnit.SECONDS.between(nowTime, jobTime);
                        // A start time already past leaves jobStartTime at now and adds a
                        // non-positive count to the delay; the scheduler treats a non-positive
                        // delay as run immediately.
                        if (seconds > 0) {
                            jobStartTime = jobTime;
                            logger.info(AppContext.lang.entxt("JS_2", AutoUpgMain.settings.getDepMode().name(), uc.getDbName(), uc.getStartTime(), nowTime, seconds),
                                    AppContext.lang.txt("JS_2", AutoUpgMain.settings.getDepMode().name(), uc.getDbName(), uc.getStartTime(), nowTime, seconds));
                        }
                    }
                } catch (Exception e) {
                    // An unparseable start time only warns; seconds stays 1 and the job is still
                    // scheduled by the finally block.
                    logger.warn(AppContext.lang.entxt("JS_3", jobId, uc.getDbName(), uc.getStartTime(), nowTime),
                            AppContext.lang.txt("JS_3", jobId, uc.getDbName(), uc.getStartTime(), nowTime));
                } finally {
                    // Scheduling sits in finally so a job is launched even when its start time
                    // could not be parsed.
                    long delay = globalDelay + seconds;
                    Job cJob = AutoUpgMain.jobsTable.get(jobId);
                    // For "now" jobs the recorded start time includes the stagger, so the job
                    // details show when the dispatcher will actually fire.
                    if (uc.getStartTime().equalsIgnoreCase("now")) jobStartTime = jobStartTime.plus(delay, ChronoUnit.SECONDS);
                    cJob.setStartTime(jobStartTime.atZone(ZoneId.systemDefault()).toLocalDateTime());
                    cJob.setDetails(AppContext.lang.txt("JS_4", jobStartTime));
                    UpgLogger xlogger = createLogger(cJob, uc);
                    AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(uc, jobId, true, xlogger, logger, manageStatus);
                    scheduler.schedule(dispatcher, delay, TimeUnit.SECONDS);
                    // Counts scheduled jobs so the catch below knows how many latch counts remain
                    // unclaimed.
                    scheduled++;
                    jobs.put(uc.getDbName().toLowerCase(), dispatcher);
                }
                logger.info(AppContext.lang.entxt("JOBMANAGER_JOB_LAUNCHED", uc.getSID(), jobId));
                // Saving the id after scheduling keeps the index equal to the last launched job.
                saveJobId(jobId);
            }
            logger.info(AppContext.lang.entxt("JS_5"));
            saveSettings();
        } catch (Exception e) {
            logger.error(AppContext.lang.entxt("JS_6"), e);
            // Releases the latch for every database not yet scheduled so waiters are not blocked;
            // with three databases and a failure after one scheduled job, two counts are released.
            for (int i = scheduled; i < AutoUpgMain.settings.getDbs().size(); i++) {
                AutoUpgMain.jobsDone.countDown();
            }
        }
    }

    /**
     * This is not the first launch of the tool. Possible scenarios:
     * - Last execution finished abnormally so we need to resume jobs.
     * - Last execution finished normally and we just relaunched the tool.
     * - We are now after a scheduled stop and we need to start the tool again.
     */
    private void nonFirstExecution() {
        // now we need to pick the correct config for each job and checking if existing jobs are finished successfully to decide if we resume them
        AutoUpgMain.jobsDone = new CountDownLatch(AutoUpgMain.jobsTable.entrySet().size());
        for (Map.Entry<Integer, Job> e : AutoUpgMain.jobsTable.entrySet()) {
            Job pJob = e.getValue();
            int jobNum = e.getKey();
            UpgradeConfig ucx = AutoUpgMain.settings.getDbSettings(pJob.getDbname());
            // A job whose database is no longer in the configuration is reported and skipped.
            if (ucx == null) {
                System.out.println(AppContext.lang.txt("JM_ERR_RESUMING", pJob.getJobId(), pJob.getDbname(), pJob.getJobId()));
                logger.warn(AppContext.lang.entxt("JM_ERR_RESUMING", pJob.getJobId(), pJob.getDbname(), pJob.getJobId()),
                        AppContext.lang.txt("JM_ERR_RESUMING", pJob.getJobId(), pJob.getDbname(), pJob.getJobId()));
                AutoUpgMain.jobsDone.countDown();
                continue;
            }
            if (!JobsReporter.checkForSuccessfulJob(pJob)) {
                long seconds = calculateJobStartTime(pJob);
                UpgLogger xlogger = createLogger(pJob, ucx);
                // The first-execution flag passed here is always false, because this method runs
                // only when it is.
                AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(ucx, pJob.getJobId(), AutoUpgMain.settings.isFirstExecution(), xlogger, logger, manageStatus);
                scheduler.schedule(dispatcher, seconds, TimeUnit.SECONDS);
                jobs.put(ucx.getDbName().toLowerCase(), dispatcher);
                logger.info(AppContext.lang.entxt("JM_JOB_RESUMED", ucx.getSID(), pJob.getJobId()));
            } else {
                AutoUpgMain.jobsDone.countDown();
            }
        }
    }


    /**
     * The time is needed as the job has a delay
     *
     * @param job Job to be checked
     * @return seconds the amount of seconds to start the job
     */
    private long calculateJobStartTime(Job job) {
        // Example: a stored start 90 seconds ahead returns 90 and updates the job details, while
        // one 30 seconds in the past returns 0 so the job resumes at once.
        LocalDateTime jobTime = job.getStartTime();
        LocalDateTime nowTime = LocalDateTime.now();
        long seconds = ChronoUnit.SECONDS.between(nowTime, jobTime);
        if (seconds > 0) {
            job.setDetails(AppContext.lang.txt("Scheduled for ", nowTime.plus(seconds, ChronoUnit.SECONDS)));
            return seconds;
        } else {
            return 0; // start time already passed, start right away
        }
    }


    /**
     * Logic to calculate the jobId. The last saved job ID is read and incremented;
     * if none was saved, numbering starts at 100.
     *
     * @return a job ID
     */
    private int calculateJobId() {
        // first we try to generate sequentially. 100, 101, 102...
        int jobId = readJobId();
        // The sequence starts at 100, so a saved index of 104 yields 105.
        if (jobId == -1) {
            jobId = 100; // first one
        } else {
            jobId++;
        }
        return jobId;
    }

    private void addPaths(UpgradeConfig uc, int jobId) {
        // The job directory is logDir/jobId and every stage directory sits under it. The temp
        // directory is shared per database log directory, the status directory is shared under the
        // global log location, and GRP_DIR points at the job directory itself.
        String jobsDirectory = uc.getLogDir() + Constants.FILE_SEP + jobId;
        String tempDir = uc.getLogDir() + Constants.FILE_SEP + Directories.TEMP_DIR.val();
        String status = AutoUpgMain.settings.getAutoUpgLogs() + Constants.FILE_SEP + Directories.STATUS_DIR.val();
        String preupgrade = jobsDirectory + Constants.FILE_SEP + Directories.PREUPGRADE_DIR.val();
        String postupgrade = jobsDirectory + Constants.FILE_SEP + Directories.POSTUPGRADE_DIR.val();
        String dbupgrade = jobsDirectory + Constants.FILE_SEP + Directories.DBUPGRADE_DIR.val();
        String prechecks = jobsDirectory + Constants.FILE_SEP + Directories.PRECHECKS_DIR.val();
        String prefixups = jobsDirectory + Constants.FILE_SEP + Directories.PREFIXUPS_DIR.val();
        String postchecks = jobsDirectory + Constants.FILE_SEP + Directories.POSTCHECKS_DIR.val();
        String postfixups = jobsDirectory + Constants.FILE_SEP + Directories.POSTFIXUPS_DIR.val();
        String drain = jobsDirectory + Constants.FILE_SEP + Directories.DRAIN_DIR.val();
        String grp = jobsDirectory;
        uc.addPath(Directories.TEMP_DIR.name(), tempDir);
        uc.addPath(Directories.JOB_DIRECTORY.name(), jobsDirectory);
        uc.addPath(Directories.PREUPGRADE_DIR.name(), preupgrade);
        uc.addPath(Directories.POSTUPGRADE_DIR.name(), postupgrade);
        uc.addPath(Directories.STATUS_DIR.name(), status);
        uc.addPath(Directories.DBUPGRADE_DIR.name(), dbupgrade);
        uc.addPath(Directories.PRECHECKS_DIR.name(), prechecks);
        uc.addPath(Directories.PREFIXUPS_DIR.name(), prefixups);
        uc.addPath(Directories.POSTCHECKS_DIR.name(), postchecks);
        uc.addPath(Directories.POSTFIXUPS_DIR.name(), postfixups);
        uc.addPath(Directories.DRAIN_DIR.name(), drain);
        uc.addPath(Directories.GRP_DIR.name(), grp);
    }

    /**
     * Only the temp, status and job directories are created here, not the stage subdirectories.
     * requireNonNull throws if addPaths was not called first, and a failed mkdirs only logs a
     * warning, so later writes may still fail.
     */
    private void createDirTree(UpgradeConfig uc) {
        File temp = new File(Objects.requireNonNull(uc.path(Directories.TEMP_DIR.name())));
        File status = new File(Objects.requireNonNull(uc.path(Directories.STATUS_DIR.name())));
        File job = new File(Objects.requireNonNull(uc.path(Directories.JOB_DIRECTORY.name())));
        if (!temp.exists()) {
            if (!temp.mkdirs())
                logger.warn(AppContext.lang.entxt("MKDIRS_ERROR", Directories.TEMP_DIR.name()), AppContext.lang.txt("MKDIRS_ERROR", Directories.TEMP_DIR.name()));
        }
        if (!status.exists()) {
            if (!status.mkdirs())
                logger.warn(AppContext.lang.entxt("MKDIRS_ERROR", Directories.STATUS_DIR.name()), AppContext.lang.txt("MKDIRS_ERROR", Directories.STATUS_DIR.name()));
        }
        if (!job.exists()) {
            if (!job.mkdirs())
                logger.warn(AppContext.lang.entxt("MKDIRS_ERROR", Directories.JOB_DIRECTORY.name()), AppContext.lang.txt("MKDIRS_ERROR", Directories.JOB_DIRECTORY.name()));
        }
    }


    public UpgLogger createLogger(Job job, UpgradeConfig uc) {
        // Both job log files and the incident log go in the job directory and are named from the
        // job's log extension; the debug level follows the global settings.
        String logName = "dbupgrade_" + job.getLogExtension() + ".log";
        String logNameUsr = "dbupgrade_" + job.getLogExtension() + "_user.log";
        String incidentLog = "autoupgrade_err.log";

        return new UpgLoggerBuilder(uc.path(Directories.JOB_DIRECTORY.name()))
                .newAppender(logName)
                .newLocalAppender(logNameUsr)
                .newIncidentsAppender(incidentLog)
                .debug(AutoUpgMain.settings.isDebug())
                .create();
    }

    /**
     * From a given database configuration, creates the internal data structures
     * to manage job information
     *
     * @param jobId job number
     * @param uc    database configuration
     */
    private void saveJobData(int jobId, UpgradeConfig uc) {
        // The job starts as SETUP/PREPARING/FINISHED and pulse is called once, and it is put in
        // the shared jobsTable where the scheduling code and reporters find it by id.
        Job currentJob = new Job(jobId, uc.getDbName());
        currentJob.setStage(Stage.SETUP.toString());
        currentJob.setOperation(Operation.PREPARING.toString());
        currentJob.setStatus(Status.FINISHED.toString());
        currentJob.setMessage(AppContext.lang.txt("JS_7"));
        currentJob.pulse();
        AutoUpgMain.jobsTable.put(jobId, currentJob);
    }

    /**
     * Saves Last job ID
     */
    private void saveJobId(int jobId) {
        String target = AutoUpgMain.settings.getConfigFilesBase() + Constants.FILE_SEP + Parameters.JOBS_INDEX.val();
        try {
            // A failed write is turned into an IllegalStateException, which firstExecution catches
            // to release the remaining latch counts.
            ObjectSerializer.serialize(jobId, target, logger);
        } catch (IOException e) {
            logger.error(AppContext.lang.entxt("JS_8", target, e));
            throw new IllegalStateException(AppContext.lang.entxt("JS_9", target));
        }
    }

    /**
     * Save Settings (only for upgrade and deploy)
     */
    private void saveSettings() {
        boolean isDeploy = AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY);
        boolean isUpgrade = AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE);
        // The two flags test the same mode, so at most one can be true and the XOR acts as an OR:
        // settings are stored only for DEPLOY or UPGRADE.
        boolean canWeSaveStage = isDeploy ^ isUpgrade;
        if (!canWeSaveStage) return;
        String target = AutoUpgMain.settings.getConfigFilesBase() + Constants.FILE_SEP + Parameters.SETTINGS.val();
        try {
            ObjectSerializer.serialize(AutoUpgMain.settings, target, logger);
        } catch (IOException e) {
            logger.warn(AppContext.lang.entxt("JS_10", e.getMessage()), e);
            throw new IllegalStateException(AppContext.lang.entxt("JS_10", e.getMessage()));
        }
    }

    /**
     * Reads the last job ID if exists. Otherwise -1
     *
     * @return jobId
     */
    private int readJobId() {
        String target = AutoUpgMain.settings.getConfigFilesBase() + Constants.FILE_SEP + Parameters.JOBS_INDEX.val();
        File file = new File(target);
        // A missing index file, or a directory at that path, means no job was launched yet and
        // gives -1. A read failure is fatal instead, because a reused id could overwrite an
        // earlier job.
        if (file.exists() && file.isFile()) {
            try {
                return (Integer) ObjectSerializer.deserialize(target, logger);
            } catch (IOException e) {
                logger.warn(AppContext.lang.entxt("JS_11"), e);
                throw new IllegalStateException(AppContext.lang.txt("JS_12", target));
            }
        }
        return -1;
    }

    /**
     * Returns the live map, not a copy, so callers see dispatchers added later and changes they
     * make affect this instance.
     */
    public Map<String, AutoUpgDispatcher> getJobs() {
        return jobs;
    }
}
