package oracle.upgrade.autoupgrade.console.gears;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;

/**
 * Reads console input and passes it to the command controller
 *
 **/
public class ConsoleReader extends Thread {
	
	private final Language lang = Language.getInstance();

	private final UpgLogger logger;

	private final AtomicBoolean consoleBusy;

	private final CommandController<?> command;

	private final Object lockConsole = new Object();

	public ConsoleReader(final UpgLogger logger, final AtomicBoolean consoleBusy, final CommandController<?> command) {

		this.logger = logger;
		this.consoleBusy = consoleBusy;
		this.command = command;
		this.setName("console");
	}

	@Override
	public void run() {

		this.logger.info(lang.entxt("START"), lang.txt("START"));

		StdUtil.println(lang.txt("CONSOLE_INITIAL_TEXT", ConsoleCommand.HELP.getRegex()));

		// Reading through an interruptible channel means interrupting this thread unblocks
		// readLine with ClosedByInterruptException instead of hanging. One reader serves every
		// line, so lines that arrive together are all read.
		final BufferedReader br = new BufferedReader(
			new InputStreamReader(Channels.newInputStream(new FileInputStream(FileDescriptor.in).getChannel())));

		while (!Thread.currentThread().isInterrupted()) {

			System.out.print(lang.txt("CONSOLE_PROMPT") + " ");

			String input = "";

			try {

				input = br.readLine();
				// At the end of the input (a closed pipe) the console stops reading; the run goes
				// on until its jobs end.
				if (input == null) {
					break;
				}
				// Runs of whitespace collapse to a single space, so patterns can rely on single
				// spaces.
				input = input.replaceAll("\\s+", " ").trim();

			} catch (ClosedByInterruptException cie) {
				this.logger.info(lang.entxt("C_INTERRUPT"));
			} catch (IOException e) {
				this.logger.debug(lang.entxt("C_ERROR_READING_CMD"), e);
			}

			// Any line entered while automatic refresh is active only stops the refresh. The line
			// itself is discarded.
			if (Automatic.getInstance().isActive()) {
				Automatic.getInstance().stopNow();
				continue;
			}

			if (input.length() == 0) {
				continue;
			}

			if (Thread.currentThread().isInterrupted()) {
				continue;
			}

			this.consoleBusy.set(true);
			try {
				this.command.processCmd(input, true);
				// Waits until consoleBusy is cleared. Nothing in this class wakes lockConsole, and
				// processCmd clears the flag before returning.
				synchronized (this.lockConsole) {
					while (this.consoleBusy.get()) {
						this.lockConsole.wait();
					}
				}
			} catch (InterruptedException e) {
				this.logger.warn(lang.entxt("C_INTERRUPT_WHILE_ACTION"), lang.txt("C_INTERRUPT_WHILE_ACTION"));
			}

		}

		this.logger.infoBoth("CLOSE");
	}

}
