package oracle.upgrade.autoupgrade.console;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonParameter;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.gears.CommandController;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.console.gears.ConsoleReader;
import oracle.upgrade.autoupgrade.console.gears.NoConsoleAssistant;
import oracle.upgrade.autoupgrade.console.gears.QueueReader;

/**
 * The core of a run: it takes over once the settings are made and runs the jobs they hold. The
 * commands of the run (start, exit) come through the command queue; the run ends when the exit
 * command, queued by the job monitor once every job is done, stops the queue reader.
 */
public class Core<SETTINGS extends CommonSettings<?, SYSTEM_PARAMETER, ?>, SYSTEM_PARAMETER extends CommonParameter> {

    protected final SETTINGS settings;

    protected final UpgLogger logger;

    private final Language lang = Language.getInstance();

    private final BlockingQueue<String> cmdQueue;

    private final Map<Integer, ?> jobsTable;

    private final Function<AtomicBoolean, CommandController<?>> controllerMaker;

    /**
     * @param cmdQueue        the command queue of the utility
     * @param jobsTable       the jobs table of the utility
     * @param controllerMaker makes the utility's command controller, given the flag the console
     *                        waits on while a command runs
     */
    public Core(final SETTINGS settings, final UpgLogger logger, final BlockingQueue<String> cmdQueue,
                final Map<Integer, ?> jobsTable, final Function<AtomicBoolean, CommandController<?>> controllerMaker) {
        this.settings = settings;
        this.logger = logger;
        this.cmdQueue = cmdQueue;
        this.jobsTable = jobsTable;
        this.controllerMaker = controllerMaker;
    }

    /**
     * Starts the jobs and returns when the run ends. With the console, the commands typed there
     * run beside those of the queue; without it the job table is listed now and then, unless the
     * run is silent.
     *
     * @throws CommonException when the run cannot go on
     */
    public void start() throws CommonException {
        logger.info(lang.entxt("START"));
        // Shared by the controller and the console reader, so the console can wait while a command
        // runs.
        final AtomicBoolean consoleBusy = new AtomicBoolean(false);
        final CommandController<?> controller = controllerMaker.apply(consoleBusy);
        final QueueReader queueReader = new QueueReader(cmdQueue, controller, logger);
        final Thread assistant = settings.isConsole() ? new ConsoleReader(logger, consoleBusy, controller)
                : new NoConsoleAssistant<>(controller, settings, logger);
        controller.addThread(queueReader);
        controller.addThread(assistant);
        // The queue reader starts before the start command is put, since it is the only reader of
        // the queue here.
        queueReader.start();
        try {
            cmdQueue.put(ConsoleCommand.START.getRegex());
            // Without the console the job table is listed once the start command has made the jobs.
            while (!settings.isConsole() && jobsTable.isEmpty() && queueReader.isAlive()) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
            assistant.start();
            // The run lasts as long as the queue reader; the assistant thread is not joined.
            queueReader.join();
        }
        catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller; the END line is still logged.
            Thread.currentThread().interrupt();
        }
        logger.info(lang.entxt("END"));
    }
}
