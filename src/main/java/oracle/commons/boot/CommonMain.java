package oracle.commons.boot;

import java.io.File;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.Bootstrap;
import oracle.commonx.config.CLILink;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.TaskState;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.upgrade.autoupgrade.console.Core;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionUtils;
import oracle.upgrade.autoupgrade.utils.ux.SummaryUtils;

/**
 * The CommonMain class is the abstracted class which all utilities should extend. It should
 * extended by a class which contains all utility specific details.
 *
 * It contains details which are shared across all utilities including lang, ...
 *
 */
public abstract class CommonMain<JOB extends CommonJob<?, ?, JOB>, SETTINGS extends CommonSettings<?, ?, JOB>,
        GEAR extends CommonGear<?, ?, ?, SETTINGS>>
{
    /**
     * Capacity is 1024 commands; producers block or fail once it fills, depending on the call they
     * use.
     */
    public final BlockingQueue<String> cmdQueue = new ArrayBlockingQueue<>(1024); // command queue
    public final Map<Integer, JOB> jobsTable = new ConcurrentHashMap<>(); // jobs table
    /**
     * Plain HashMap, so these queues need outside synchronisation if shared across threads.
     */
    public final Map<Integer, TaskState> restoreQueue = new HashMap<>();
    public final Map<Integer, TaskState> stopQueue = new HashMap<>();

    protected final SETTINGS settings; // settings reference
    protected JobsReporter<?, ?, JOB> jobsReporter;
    protected final String[] args; // program arguments
    protected final UpgLogger logger; //logger
    protected final Language lang; // User language
    protected final FileLock fileLock; // Lock file to prevent multiple instances
    protected final String lockFile; // Lock file name

    protected CommonMain(GEAR gear, String[] args)
    {
        // Collect program arguments
        this.args = args;

        // Initialize language
        this.lang = Language.getInstance();
        // Default language resources must be added before populate, or their text is absent.
        BootSettings.getOptions().getDefaultLangResources()
                .forEach(lang::addResource);
        lang.populate();

        // Test and process CLI parameters
        if (gear.isProcessCLI())
        {
            // CLI processing can change the gear's state, so settings, lock and logger are read
            // only afterwards.
            Bootstrap<GEAR> processor = new Bootstrap<>(gear);
            processor.processCLIParams(getLinks());
        }

        // Refresh these elements as settings occurs above
        this.settings = gear.getSettings();
        this.fileLock = gear.getFileLock();
        this.lockFile = gear.getLockFile();
        this.logger = gear.getLogger();
    }


    public abstract Core<?, ?> createCore(UpgLogger logger);


    protected abstract List<CLILink<GEAR>> getLinks();


    /**
     * Main work is deferred to the Core.
     *
     * @return the exit code of the operation
     */
    public ExitCode start()
    {
        try
        {
            // Registers the jobs monitor before any work runs; the lock is released in every case
            // afterwards.
            JobsMonitor.setInstance();
            return runUtility();
        }
        finally
        {
            releaseLock(fileLock, lockFile);
        }
    }


    protected ExitCode runUtility()
    {
        try
        {
            // Log initial settings
            logger.infoBoth("C_CUR_SET", settings.toString());

            // Determine if restoring previous invocation
            if (!settings.isFirstExecution())
            {
                StdUtil.println(lang.txt("JM_INITIAL_BANNER"));
                logger.info(lang.entxt("JM_RESUMING_PREV_JOBS"));
            }
            else
            {
                // A first run with no configured databases exits successfully without creating a
                // core.
                if (settings.getConfigEntries().isEmpty())
                {
                    StdUtil.errPrintln(lang.entxt("JS_NO_DATABASES_AVAILABLE"));
                    return ExitCode.ALL_IS_FINE;
                }

                // Report settings and initial preparation work
                StdUtil.println(lang.txt("JM_INITIAL_BANNER"));
                logger.info(lang.entxt("JM_STARTING_JOBS"));


                SummaryUtils.printSummaryPreExecution(settings, jobsReporter);

            }

            // The global actions go before the first job of the run and after the last, in the
            // modes whose jobs run the actions of their databases; a critical one that fails ends
            // the run with exceptions. The before action's flag is saved with the jobs, so a
            // resumed run does not run it again.
            final DeployMode mode = settings.getDepMode();
            final boolean globalActions = (mode.isDeploy() || mode == DeployMode.UPGRADE) && !settings.isSystemRestore();
            if (globalActions && !settings.isGlobalBeforeActionExecuted())
            {
                ActionUtils.executeGlobal(settings.getBeforeAction(), logger);
                settings.setGlobalBeforeActionExecuted(true);
            }

            try
            {
                // The lock is released and its file marked for deletion even if the core throws.
                CommonMain.this.createCore(logger).start();
            }
            finally
            {
                fileLock.release();
                new File(lockFile).deleteOnExit();
            }

            // The last job has ended when none is pending: each completed, failed or stopped.
            if (globalActions && !settings.isGlobalAfterActionExecuted() && !jobsReporter.getAllJobs().isEmpty()
                    && jobsReporter.getPendingJobs().isEmpty())
            {
                ActionUtils.executeGlobal(settings.getAfterAction(), logger);
                settings.setGlobalAfterActionExecuted(true);
            }

            // Any aborted or failed job makes the whole run report FINISHED_WITH_EXCEPTIONS.
            if (!jobsReporter.getAbortedJobs().isEmpty() || !jobsReporter.getFailedJobs().isEmpty())
            {
                return ExitCode.FINISHED_WITH_EXCEPTIONS;
            }
        }
        catch (CommonException e)
        {
            StdUtil.errPrintln(e.getCustomCause(false));
            logger.errorBoth(e, "UNEXPECTED_ERR");
            return ExitCode.FINISHED_WITH_EXCEPTIONS;
        }
        catch (Exception e)
        {
            logger.errorBoth(e, "UNEXPECTED_ERR");
            return ExitCode.FINISHED_WITH_EXCEPTIONS;
        }
        finally
        {
            // The logger is stopped on every exit path, including early returns.
            logger.stopLogger();
        }

        return ExitCode.ALL_IS_FINE;
    }


    /**
     * No-op for a null lock; a failing release only prints a message, so callers may release the
     * same lock twice.
     */
    protected static void releaseLock(FileLock fileLock, String lockFile)
    {
        if (fileLock != null)
        {
            try
            {
                fileLock.release();
                // Deletion is deferred until the JVM exits instead of happening now.
                new File(lockFile).deleteOnExit();
            }
            catch (Exception e)
            {
                StdUtil.errPrintln("Unable to release file lock [" + lockFile + "]");
            }
        }
    }
}
