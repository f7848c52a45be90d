/*
 * Background thread for runs without a console. Unless the run is silent, it starts periodic job
 * listing. Then, every five seconds, it reads one command from console.cmd in the global logs
 * directory and hands it to the command controller as non-user input. Because userInput is false,
 * no confirmation is asked and internal-only commands are accepted.
 */
package oracle.upgrade.autoupgrade.console.gears;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;

/**
 * Gets commands from the console.cmd file when no console is available
 *
 **/
public class NoConsoleAssistant<SYSTEM_PARAMETER extends CommonParameter>
    extends Thread {

    private final Language lang = Language.getInstance();

    private final UpgLogger logger;

    private final CommandController<?> commandController;
    private final CommonSettings<?, SYSTEM_PARAMETER, ?> settings;

    public NoConsoleAssistant(
        CommandController<?> commandController,
        CommonSettings<?, SYSTEM_PARAMETER, ?> settings,
        final UpgLogger logger) {

        this.logger = logger;
        this.commandController = commandController;
        this.settings = settings;
        this.setName("cmd-asst");
        // As a daemon, this polling thread does not keep the JVM alive once the other threads end.
        this.setDaemon(true);

    }

    /**
     * Reads only the first line of console.cmd in the global logs directory, runs it, and then
     * always empties the file; an empty file is left alone. Each command therefore runs once, and
     * any further lines are lost.
     */
    private void scanCommands() {
        final File autoUpgLogs = new File(settings.getGlobalLogsDir());
        final File[] files = autoUpgLogs.listFiles();
        // listFiles returns null when the directory is missing or cannot be read, and then there
        // is nothing to scan.
        if (files == null) {
            return;
        }
        final String fileName = "console.cmd";
        final Optional<File> optionalFile = Stream.of(files)
            .filter(file -> file.getName().equals(fileName) && file.length() > 0).findFirst();
        if (!optionalFile.isPresent()) {
            // console.cmd file doesn't exist or is empty, there is nothing to do
            return;
        }

        try {

            final Path path = optionalFile.get().toPath();
            try {
                // Files.newBufferedReader decodes the file as UTF-8, and only its first line is
                // taken.
                final String rawCommand = Files.newBufferedReader(path)
                    .readLine();

                if (rawCommand == null) {
                    return;
                }

                final String command = rawCommand.trim();

                if (command.length() == 0) {
                    return;
                }

                logger.infoBoth("NCA_M1", command);

                // An unknown line is logged as NCA_M2 and skipped here, before processCmd, while
                // the finally below still empties the file.
                final Optional<ConsoleCommand> optConsoleCommand = commandController
                    .validCmd(command);

                if (!optConsoleCommand.isPresent()) {
                    logger.infoBoth("NCA_M2", command);
                    return;
                }

                commandController.processCmd(command, false);

            } finally {
                // Truncating in finally covers every exit from the inner try, including blank and
                // invalid lines, so a bad line is not read again on the next scan.
                logger.infoBoth("NCA_M3", path.toString());
                Files.write(path, new byte[0]);
            }

        } catch (IOException e) {
            // A read or truncate failure is logged and the scanner keeps polling.
            logger.warnBoth(e.getMessage(), e);
        }
        logger.info(lang.entxt("START"));
    }

    private void commandScanner() {
        // Each pass sleeps before scanning, so the first check comes five seconds after start. An
        // interrupt restores the flag so the loop ends; any other exception is logged and polling
        // goes on.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                TimeUnit.SECONDS.sleep(5);
                scanCommands();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info(e.getMessage());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Lists the jobs now and then, unless the run is silent, and runs the commands of console.cmd
     * until the run ends.
     */
    @Override
    public void run() {
        logger.info(lang.entxt("START"));
        if (!settings.isSilent()) {
            startListing();
        }
        commandScanner();
        logger.info(lang.entxt("END"));
    }

    /**
     * The interval comes from a system parameter, e.g. a value of 45 gives "lsj -a 45". If
     * Automatic rejects that line or validateSeconds returns 0, a message is printed and "lsj -a
     * 30" is used instead.
     */
    private void startListing() {
        final String lsjTime = settings
            .sysParam(settings.getLsjNoConsoleTimerParameter());
        final String cmd = "lsj -a " + lsjTime;
        final String defaultCmd = "lsj -a 30";

        final boolean isCmdValid = Automatic.getInstance().validateEntryForNoConsole(cmd);

        if (!isCmdValid) {
            StdUtil.println(lang.txt("AUTOMATIC_4"));
            Automatic.getInstance().startLsj(defaultCmd);
            return;
        }

        final int time = Automatic.getInstance().validateSeconds(cmd);
        if (time == 0) {
            StdUtil.println(lang.txt("AUTOMATIC_4"));
            Automatic.getInstance().startLsj(defaultCmd);
            return;
        }
        Automatic.getInstance().startLsj(cmd);
    }

}
