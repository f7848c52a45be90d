/*
 * Clears the terminal: it logs the start, then writes the ANSI sequences for cursor home and erase
 * screen to standard output.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;

/**
 * Clears the terminal.
 */
public final class Clear extends Cmd {

    /**
     * Moves the cursor home and erases the screen.
     */
    private static final String CLEAR_SCREEN = "\033[H\033[2J";

    private final UpgLogger logger;

    public Clear(final UpgLogger logger) {
        this.logger = logger;
    }

    @Override
    public void execute() {
        logger.info(Language.getInstance().entxt("START"));
        System.out.print(CLEAR_SCREEN);
        // The sequence has no trailing newline, so the flush pushes it to the terminal at once
        // instead of leaving it buffered.
        System.out.flush();
    }
}
