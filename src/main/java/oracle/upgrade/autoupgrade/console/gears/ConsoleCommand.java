/*
 * Lists the console commands, each with a regex that must match the whole normalized input and a
 * flag marking commands accepted only when userInput is false. The RESUME pattern is chosen once
 * at class load from BootSettings.isAutoUpgrade(); only the longer form accepts -ignore_errors and
 * -catctl_options.
 */
package oracle.upgrade.autoupgrade.console.gears;

import java.util.regex.Pattern;

import oracle.commons.boot.BootSettings;

public enum ConsoleCommand {

    START("start", true),
    CLEAR("clear"),
    HELP("help"),
    TASKS("tasks"),
    /**
     * Options must come in this order, e.g. "lsj -f -n 5 -a 20" matches but "lsj -a -f" does not.
     */
    LSJ("lsj( -r| -f| -p| -e)?( -n \\d+)?( -a( \\d+)?)?"),
    LSR("lsr"),
    LSA("lsa"),
    RESUME(BootSettings.isAutoUpgrade() ?
        "resume -job\\s+([0-9]+)(\\s+-ignore_errors=([a-zA-Z0-9$-:>]+(,?[a-zA-Z0-9$-:>])+))?(\\s+-catctl_options=(-p\\s*([0-9])+))?\\z" :
        "resume -job\\s+([0-9]+)"),
    STATUS("status( -config| -job \\d+\\s*(-c [\\w.\\-$]+)?)?( -a( \\d+)?)?"),
    RESTORE("restore (-job ([0-9]+)(\\s+force)?|(all_failed))"),
    LOGS("logs"),
    ABORT("abort -job [0-9]+"),
    STOP("stop -job [0-9]+"),
    /**
     * Only one digit may follow the slash, so slots 0 to 9 are reachable, the same as the history
     * size.
     */
    HISTORY("/([0-9])?"),
    SHOW_HISTORY("h(ist)?"),
    META("meta"),
    HWINFO("hwinfo"),
    FXLIST("fxlist -job \\d+( -c [\\w.\\-$]+( alter \\w+ run \\w+)?)?"),
    EXIT("exit"),
    FATAL_EXIT("fatal_exit", true),
    RESTART("restart"),
    PROCEED("proceed -job ([0-9]+)( -newStartTime ([\\+hm\\d :/]+))?");

    private final Pattern regex;
    private final boolean internalCommandOnly;

    ConsoleCommand(String regex) {
        this(regex, false);
    }

    ConsoleCommand(String regex, boolean internalCommandOnly) {
        this.regex = Pattern.compile(regex);
        this.internalCommandOnly = internalCommandOnly;
    }

    public String getRegex() {
        return regex.pattern();
    }

    public Pattern getRegexPattern() {
        return regex;
    }

    public boolean isInternalCommandOnly() {
        return internalCommandOnly;
    }
}
