package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;
import java.util.TreeMap;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.Cmd;

/**
 * Lists the commands kept in the history by slot; "/N" runs slot N again and "/" the latest one,
 * which is marked.
 */
public final class Hist extends Cmd {

    private final Map<Integer, String> history;
    private final int latest;

    public Hist(final Map<Integer, String> history, final int latest) {
        this.history = history;
        this.latest = latest;
    }

    @Override
    public void execute() {
        if (history.isEmpty()) {
            StdUtil.println(Language.getInstance().txt("C_EMPTY_HIST"));
            return;
        }
        // Slots are printed in number order. The latest is marked with "*" and the others with a
        // space so the columns line up, e.g. "*3 lsj".
        new TreeMap<>(history).forEach((slot, cmd) -> StdUtil.println(String.format("%s%d %s", slot == latest ? "*" : " ", slot, cmd)));
    }
}
