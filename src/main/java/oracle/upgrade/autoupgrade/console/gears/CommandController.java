/*
 * Dispatches console commands. An input line is matched against the ConsoleCommand patterns,
 * turned into a Cmd by the subclass's getCommand, confirmed if needed, and run inline or on the
 * command pool. It is then stored in a ten-slot history that "/" and "/n" inputs replay. The
 * shared consoleBusy flag is cleared on each path by which processCmd returns normally, which is
 * what the console reader waits for. Input arrives from the console, the command queue or the
 * console.cmd file, and userInput tells typed input from the rest.
 */
package oracle.upgrade.autoupgrade.console.gears;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.console.cmds.Ghost;
import oracle.upgrade.autoupgrade.console.cmds.Lsj;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

public abstract class CommandController<SETTINGS extends CommonSettings<?, ?, ?>> {

    protected final AtomicBoolean consoleBusy;

    protected final SETTINGS settings;

    protected final Map<String, AbstractJob> dispatchersTable = new HashMap<>();

    protected final ScheduledExecutorService commandPool;

    protected final ScheduledExecutorService scheduler;

    protected final List<ScheduledExecutorService> pools;

    protected final List<Thread> threads = new ArrayList<>();

    protected final UpgLogger logger;

    protected final Language lang = Language.getInstance();

    /**
     * Maps slots 0 to 9 to past input lines; gIdx cycles through those slots, so each put
     * overwrites a slot instead of growing the map past ten.
     */
    protected final Map<Integer, String> history = new LimitedLinkedHashMap<>();

    /**
     * Slot of the most recently stored line, which a bare "/" replays.
     */
    protected int gIdx = 0;

    public CommandController(
        AtomicBoolean consoleBusy,
        UpgLogger logger,
        SETTINGS settings) {
        commandPool = Executors.newScheduledThreadPool(4,
            Utilities.threadPoolFactory("cmd"));
        // Job manager pool sized to half the CPU cores plus one, e.g. 8 cores give 5 threads.
        scheduler = Executors
            .newScheduledThreadPool(Constants.CPU_CORES / 2 + 1,
                Utilities.threadPoolFactory("job_manager"));
        this.consoleBusy = consoleBusy;
        this.logger = logger;
        this.settings = settings;
        this.pools = Arrays.asList(commandPool, scheduler);
    }

    /**
     * Subclasses map the matched command and full input to a Cmd; an empty result makes processCmd
     * print and log the C_4 message.
     */
    protected abstract Optional<Cmd> getCommand(
        ConsoleCommand consoleCommand,
        String rawInput);

    /**
     * The job listing of the input; with "-a" the listing repeats now and then, and the command
     * run now does nothing.
     */
    protected Cmd listJobs(final String input, final JobsReporter<?, ?, ?> reporter) {
        if (input.contains("-a")) {
            Automatic.getInstance().startLsj(input);
            return new Ghost();
        }
        return new Lsj<>(input, reporter);
    }

    public void processCmd(
        final String rawInput,
        final boolean userInput) {
        Optional<ConsoleCommand> rawcommand = validCmd(rawInput);
        if (!rawcommand.isPresent()) {
            StdUtil.println(lang.txt("C_3", rawInput));
            consoleBusy.set(false);
            return;
        }
        Optional<ConsoleCommand> command;
        String input;
        // For "/" or "/n" the stored line replaces the input, so the logged, executed and recorded
        // text is the replayed command, not the shortcut.
        if (rawcommand.get() == ConsoleCommand.HISTORY) {
            StringBuilder sb = new StringBuilder();
            command = loadFromHistory(rawInput, sb);
            input = sb.toString();
            if (!command.isPresent()) {
                consoleBusy.set(false);
                return;
            }
        } else {
            command = rawcommand;
            input = rawInput;
        }

        logger.info(lang.entxt("C_START_CMD", input));
        Optional<Cmd> cmd = this.getCommand(command.get(), input);
        // Commands flagged internal-only, such as start, are refused when typed but run when sent
        // from the queue or console.cmd with userInput false.
        final boolean userInputInternalCommand = command.get().isInternalCommandOnly() && userInput;
        if (cmd.isPresent() && !userInputInternalCommand) {
            executeCmd(cmd.get(), input, userInput);
            addToHistory(command.get(), input);
            consoleBusy.set(false);
        } else {
            StdUtil.errPrintln(lang.txt("C_4", input));
            logger.warn(lang.entxt("C_4", input), lang.txt("C_4", input));
            consoleBusy.set(false);
            return;
        }
        logger.info(lang.entxt("C_END_CMD", input));
    }

    /**
     * Asks for confirmation only for typed input on a console when the command requires it, and
     * goes on only if the reply equals the affirmative value ignoring case. Detached commands get
     * synchronous() and then run on commandPool, so processCmd returns before they finish;
     * failures on either path are logged and not rethrown.
     */
    private void executeCmd(final Cmd finalCmd,
                            final String input,
                            final boolean userInput) {
        logger.debug(finalCmd.getClass().getName() + " user_input " + userInput
            + " req_conf " + finalCmd.requireConfirmation() + " console "
            + settings.isConsole());
        boolean proceed;
        if (userInput && finalCmd.requireConfirmation() && settings
            .isConsole()) {
            proceed = Utilities.usrConfirmation(finalCmd.question(),
                finalCmd.defaultValue(), finalCmd.affirmativeValue(),
                finalCmd.negativeValue())
                .equalsIgnoreCase(finalCmd.affirmativeValue());
        } else {
            proceed = true;
        }
        try {
            if (proceed) {
                if (finalCmd.detach()) {
                    finalCmd.synchronous();
                    commandPool.submit(() -> {
                        try {
                            finalCmd.execute();
                        } catch (Exception e1) {
                            logger.warnBoth(e1, "C_EXEC_ERR", input);
                        }
                    });
                } else {
                    finalCmd.execute();
                }
            }
        } catch (Exception e) {
            logger.warnBoth(e, "C_EXEC_ERR", input);
        }
    }

    private void addToHistory(ConsoleCommand command, String input) {
        if (command == ConsoleCommand.HISTORY)
            return;

        if (command == ConsoleCommand.START)
            return;

        // Once history holds an entry, "h", "hist" and a repeat of the newest line are not stored.
        // Otherwise gIdx moves on and wraps from 9 to 0, because getHistSize() - 2 is 8, so the
        // eleventh distinct line overwrites slot 0.
        if (history.size() > 0) {
            if (input.equals("hist") || input.equals("h")) {
                return;
            }

            if (history.get(gIdx).equals(input)) {
                return;
            }

            if (gIdx > (LimitedLinkedHashMap.getHistSize() - 2)) {
                gIdx = 0;
            } else {
                gIdx++;
            }
        }
        history.put(gIdx, input);
    }

    /**
     * A bare "/" replays slot gIdx and "/n" replays slot n; an empty history or an unused slot
     * prints a message and returns empty. The stored line is appended to sb for the caller and
     * matched again by validCmd.
     */
    private Optional<ConsoleCommand> loadFromHistory(String input,
                                                     StringBuilder sb) {
        int key;
        try {
            if (history.size() == 0) {
                StdUtil.println(lang.entxt("C_EMPTY_HIST"));
                return Optional.empty();
            }

            if (input.equals("/")) {
                key = gIdx;
            } else {
                key = Integer.parseInt(input.replace("/", "").trim());
                if (!history.containsKey(key)) {
                    StdUtil.println(lang.entxt("C_INV_SHORTCUT"));
                    return Optional.empty();
                }
            }
            String value = history.get(key);
            sb.append(value);
            return validCmd(value);
        } catch (NumberFormatException e) {
            logger.info(lang.entxt("C_INV_CAST"));
            return Optional.empty();
        }
    }

    Optional<ConsoleCommand> validCmd(String input) {
        // Commands are tried in declaration order and the first pattern matching the whole input
        // wins; matches() rejects partial matches such as trailing text.
        for (ConsoleCommand command : ConsoleCommand.values()) {
            Matcher matcher = command.getRegexPattern().matcher(input);
            if (matcher.matches()) {
                return Optional.of(command);
            }
        }
        return Optional.empty();
    }

    public void addThread(Thread thread) {
        threads.add(thread);
    }
}
