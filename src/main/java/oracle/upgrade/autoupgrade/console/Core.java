package oracle.upgrade.autoupgrade.console;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonParameter;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.console.gears.CommandController;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.console.gears.ConsoleReader;
import oracle.upgrade.autoupgrade.console.gears.NoConsoleAssistant;
import oracle.upgrade.autoupgrade.console.gears.QueueReader;
import oracle.upgrade.autoupgrade.console.gears.UpgradeCommandController;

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
     * Starts the jobs and returns when the run ends. With the console, the commands typed there
     * run beside those of the queue; without it the job table is listed now and then, unless the
     * run is silent.
     *
     * @throws CommonException when the run cannot go on
     */
    public void start() throws CommonException {
        logger.info(lang.entxt("START"));
        final AtomicBoolean consoleBusy = new AtomicBoolean(false);
        final CommandController<UpgradeSettings> controller = new UpgradeCommandController(consoleBusy, logger,
                (UpgradeSettings) settings);
        final QueueReader queueReader = new QueueReader(AutoUpgradeMain.cmdQueue, controller, logger);
        final Thread assistant = settings.isConsole() ? new ConsoleReader(logger, consoleBusy, controller)
                : new NoConsoleAssistant<>(controller, settings, logger);
        controller.addThread(queueReader);
        controller.addThread(assistant);
        queueReader.start();
        try {
            AutoUpgradeMain.cmdQueue.put(ConsoleCommand.START.getRegex());
            // Without the console the job table is listed once the start command has made the jobs.
            while (!settings.isConsole() && AutoUpgradeMain.jobsTable.isEmpty() && queueReader.isAlive()) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
            assistant.start();
            queueReader.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        logger.info(lang.entxt("END"));
    }
}
