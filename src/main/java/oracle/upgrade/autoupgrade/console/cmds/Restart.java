package oracle.upgrade.autoupgrade.console.cmds;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;

/**
 * Ends the run and starts the utility again with the same command line, once this process ends;
 * the new run takes the jobs up where they stand. This process waits for the new one, so the
 * terminal stays with it.
 */
public final class Restart extends Cmd {

    private final Language lang = Language.getInstance();
    private final String input;

    public Restart(final String input) {
        this.input = input;
    }

    @Override
    public void execute() {
        final ProcessHandle.Info info = ProcessHandle.current().info();
        final Optional<String> command = info.command();
        // Without the command of this process there is nothing to start again, so nothing changes
        // and the run goes on.
        if (!command.isPresent()) {
            StdUtil.errPrintln(lang.txt("RESTART_NOT_POSSIBLE", input));
            return;
        }
        final List<String> commandLine = new ArrayList<>();
        commandLine.add(command.get());
        info.arguments().ifPresent(args -> commandLine.addAll(Arrays.asList(args)));
        // The console of this process closes its standard input as the run ends; the new process
        // reads the terminal instead, when there is one.
        final File tty = new File("/dev/tty");
        final Redirect input = System.console() != null && tty.exists() ? Redirect.from(tty) : Redirect.INHERIT;
        // The new process starts in a shutdown hook, so only once this JVM is exiting. waitFor
        // keeps the hook, and so this process, alive until the new run ends.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder(commandLine).inheritIO().redirectInput(input).start().waitFor();
            }
            catch (IOException e) {
                // A failure to start is only printed; this process still ends.
                System.err.println(lang.txt("RESTART_FAILED", String.join(" ", commandLine), e.getMessage()));
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag, and the hook ends without waiting further.
                Thread.currentThread().interrupt();
            }
        }, "restart"));
        StdUtil.println(lang.txt("RESTART_M1", String.join(" ", commandLine)));
        // Queuing the exit command ends the run the usual way, and that exit runs the hook.
        AutoUpgradeMain.cmdQueue.offer(ConsoleCommand.EXIT.getRegex());
    }

    @Override
    public boolean requireConfirmation() {
        // Asks first, because this command ends the current run.
        return true;
    }

    @Override
    public String question() {
        return lang.txt("RESTART_QUESTION");
    }
}
