/*
 * Prints the restore requests held in a shared map as a table of job id and task state, in
 * ascending job id order, or a localized message when the map is empty. Subclasses can pass their
 * own message key for the empty case.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

/**
 * Lists the restores asked for and where each stands.
 */
public class Lsr extends Cmd {

    private final Map<Integer, TaskState> queue;
    private final String emptyKey;

    public Lsr(final Map<Integer, TaskState> restoreQueue) {
        this(restoreQueue, "LSR_EMPTY");
    }

    protected Lsr(final Map<Integer, TaskState> queue, final String emptyKey) {
        this.queue = queue;
        this.emptyKey = emptyKey;
    }

    @Override
    public void execute() {
        final Language lang = Language.getInstance();
        final Map<Integer, TaskState> rows;
        // The map is copied under its own lock, so the table comes from a snapshot while other
        // threads change the queue. The TreeMap copy also sorts by job id, so ids 12, 3, 7 print
        // as 3, 7, 12.
        synchronized (queue) {
            rows = new TreeMap<>(queue);
        }
        if (rows.isEmpty()) {
            StdUtil.println(lang.txt(emptyKey));
            return;
        }
        StdUtil.println(new TableBuilder<Map.Entry<Integer, TaskState>>()
                .addColumn(lang.txt("TB_JOBID"), Map.Entry::getKey)
                .addColumn(lang.txt("LSJ_STATUS"), Map.Entry::getValue)
                .createString(new ArrayList<>(rows.entrySet())));
    }
}
