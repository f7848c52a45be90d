/*
 * Sets up and runs one upgrade session from the command-line arguments. The constructor empties
 * the static command queue and job maps, resets the shared singletons, loads the text resources
 * and then runs the Bootstrap chain. That chain fills jobsTable and returns the session's file
 * lock. start() prints the banner, runs the console Core, always releases the lock, and turns the
 * job outcome into a process exit code. Text must be loaded before Bootstrap runs, because option
 * descriptions and messages are looked up through Language while it runs.
 */
package oracle.upgrade.autoupgrade.boot;

import java.io.File;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.config.Bootstrap;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.console.Core;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.pojos.ExitCode;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.ux.SummaryUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.commonx.pojos.TaskState;

public final class AutoUpgMain {

    /**
     * Command queue shared across the program, capped at 1024 entries; with ArrayBlockingQueue,
     * put blocks and offer returns false once it is full.
     */
    public static final BlockingQueue<String> cmdQueue = new ArrayBlockingQueue<>(1024);
    /**
     * Jobs keyed by integer, shared by reference: Bootstrap gets this same map, so jobs found by
     * its context links land here.
     */
    public static final Map<Integer, Job> jobsTable = new ConcurrentHashMap<>();

    /**
     * Plain HashMaps keyed like jobsTable, emptied again each time an instance is built.
     */
    public static final Map<Integer, TaskState> restoreQueue = new HashMap<>();
    public static final Map<Integer, TaskState> abortQueue = new HashMap<>();

    private final Settings settings;
    
    private final UpgLogger logger;
    private final Language lang;

    private final FileLock fileLock;
    private final String lockFile;

    /**
     * These fields are static, so they are cleared first to keep a second instance in the same JVM
     * from seeing commands or jobs left by an earlier run.
     */
    private AutoUpgMain(String[] args) {
        cmdQueue.clear();
        jobsTable.clear();

        restoreQueue.clear();
        abortQueue.clear();

        KeyStore.reset();
        JobsMonitor.reset();
        StateKeeper.reset();

        Language.reset();
        JobDefinitions.reset();

        // This runs before Bootstrap because the option parser and the boot links read their
        // descriptions and messages through Language.getInstance().
        lang = Language.getInstance()
                .addResource("/resources/autoupgrade/lang/text")
                .addResource("/resources/common/error_mgtm/errors")
                .populate();

        final Bootstrap processor = new Bootstrap(args, jobsTable);
        final SettingsGear settingsGear = processor.processCLIParams();

        // The lock belongs to this session until autoUpgrade's finally block releases it.
        fileLock = settingsGear.getFileLock();
        lockFile = settingsGear.getLockFile();

        // Read only after processCLIParams has returned, once every boot link has run.
        settings = Settings.getInstance();
        logger = settings.getLogger();

        JobsMonitor.getInstance();
    }

    public static AutoUpgMain newInstance(String[] args) {
        return new AutoUpgMain(args);
    }

    /**
     * Returns the process exit code worked out by autoUpgrade.
     */
    public int start() {
        return autoUpgrade();
    }

    /**
     * A resumed session skips the empty-configuration check. On a first run with no configured
     * databases it returns ALL_IS_FINE at once, and the outer finally still stops the logger.
     */
    private int autoUpgrade() {
        try {
            if (!settings.isFirstExecution()) {
                StdUtil.println(lang.txt("JM_INITIAL_BANNER"));
                logger.info(lang.entxt("JM_RESUMING_PREV_JOBS"));
            } else {
                if (settings.getUpgradeConfigEntries().size() == 0) {
                    StdUtil.errPrintln(lang.entxt("JS_NO_DATABASES_AVAILABLE"));
                    return ExitCode.ALL_IS_FINE.getVal();
                }

                StdUtil.println(lang.txt("JM_INITIAL_BANNER"));
                logger.info(lang.entxt("JM_STARTING_JOBS"));
                SummaryUtils.printSummaryPreExecution(settings);

            }
            logger.info(lang.entxt("C_CUR_SET", settings.toString()),
                    lang.txt("C_CUR_SET", settings.toString()));

            // Only IllegalStateException and IllegalArgumentException from Core are caught here.
            // They go to stderr and to the log, and control still reaches the aborted and failed
            // job check.
            try {
                final Core core = new Core(settings, logger);
                core.start();
            } catch (IllegalStateException | IllegalArgumentException e) {
                StdUtil.errPrintln(lang.txt("UNEXPECTED_ERR") + " " + e.getMessage());
                logger.error(lang.entxt("UNEXPECTED_ERR"), e, lang.txt("UNEXPECTED_ERR"));
            } finally {
                // Runs however Core ends; the lock file itself is removed only when the JVM exits,
                // through deleteOnExit.
                fileLock.release();
                new File(lockFile).deleteOnExit();
            }

            // A single aborted or failed job is enough to return FINISHED_WITH_EXCEPTIONS instead
            // of ALL_IS_FINE.
            if (JobsReporter.getAbortedJobs().size() != 0 || JobsReporter.getFailedJobs().size() != 0) {
                return ExitCode.FINISHED_WITH_EXCEPTIONS.getVal();
            }

        } catch (Exception e) {
            logger.error(lang.entxt("UNEXPECTED_ERR"), e, lang.txt("UNEXPECTED_ERR"));
        } finally {
            logger.stopLogger();
        }
        return ExitCode.ALL_IS_FINE.getVal();
    }
}
