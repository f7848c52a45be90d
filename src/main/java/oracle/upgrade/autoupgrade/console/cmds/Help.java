package oracle.upgrade.autoupgrade.console.cmds;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;

/**
 * Lists the commands of the console and how to leave it.
 */
public final class Help extends Cmd {

    private final ConsoleCommand exit;

    /**
     * @param exit the command that leaves the console
     */
    public Help(final ConsoleCommand exit) {
        this.exit = exit;
    }

    @Override
    public void execute() {
        // The exit command's pattern is printed as the text to type, so it has to read as a plain
        // command.
        StdUtil.println(Language.getInstance().txt("HELP_TEXT", exit.getRegex()));
    }
}
