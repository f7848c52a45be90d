package oracle.upgrade.autoupgrade.console;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonParameter;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.console.cmds.FatalExit;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.console.cmds.Exit;
import oracle.upgrade.autoupgrade.console.cmds.UpgradeStart;
import oracle.upgrade.autoupgrade.console.gears.CommandController;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.console.gears.NoConsoleAssistant;
import oracle.upgrade.autoupgrade.console.gears.QueueReader;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;

/**
 * The core of a run: it takes over once the settings are made and runs the jobs they hold. The
 * commands of the run (start, exit) come through the command queue; the run ends when the exit
 * command, queued by the job monitor once every job is done, stops the queue reader.
 */
public class Core<SETTINGS extends CommonSettings<?, SYSTEM_PARAMETER, ?>, SYSTEM_PARAMETER extends CommonParameter> {

    protected final SETTINGS settings;

    protected final UpgLogger logger;

    private final Language lang = Language.getInstance();

    public Core(final SETTINGS settings, final UpgLogger logger) {
        this.settings = settings;
        this.logger = logger;
    }

    /**
     * Starts the jobs and returns when the run ends. Without the console the job table is listed
     * now and then, unless the run is silent.
     *
     * @throws CommonException when the run cannot go on
     */
    public void start() throws CommonException {
        logger.info(lang.entxt("START"));
        // The interactive console and its commands are not part of this build.
        if (settings.isConsole()) {
            throw new IllegalStateException(lang.txt("CORE_CONSOLE_NOT_AVAILABLE"));
        }
        final JobsController<SETTINGS> controller = new JobsController<>(new AtomicBoolean(false), logger, settings);
        final QueueReader queueReader = new QueueReader(AutoUpgradeMain.cmdQueue, controller, logger);
        final NoConsoleAssistant<SYSTEM_PARAMETER> assistant = new NoConsoleAssistant<>(controller, settings, logger);
        controller.addThread(queueReader);
        controller.addThread(assistant);
        queueReader.start();
        try {
            AutoUpgradeMain.cmdQueue.put(ConsoleCommand.START.getRegex());
            assistant.start();
            queueReader.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * The commands a run without the console takes from the command queue: start, exit and
     * fatal_exit.
     */
    private static final class JobsController<SETTINGS extends CommonSettings<?, ?, ?>> extends CommandController<SETTINGS> {

        JobsController(final AtomicBoolean consoleBusy, final UpgLogger logger, final SETTINGS settings) {
            super(consoleBusy, logger, settings);
        }

        @Override
        protected Optional<Cmd> getCommand(final ConsoleCommand consoleCommand, final String rawInput) {
            final Cmd cmd;
            switch (consoleCommand) {
                case START:
                    cmd = new UpgradeStart(scheduler, dispatchersTable, AutoUpgradeMain.cmdQueue, logger);
                    break;
                case EXIT:
                    cmd = new Exit(pools, threads, logger, AutoUpgradeMain.restoreQueue, AutoUpgradeMain.abortQueue,
                            settings, JobsReporter.getReporter());
                    break;
                case FATAL_EXIT:
                    cmd = new FatalExit<>(pools, threads, logger, AutoUpgradeMain.restoreQueue, AutoUpgradeMain.abortQueue,
                            settings, JobsReporter.getReporter());
                    break;
                default:
                    cmd = null;
            }
            return Optional.ofNullable(cmd);
        }
    }
}
