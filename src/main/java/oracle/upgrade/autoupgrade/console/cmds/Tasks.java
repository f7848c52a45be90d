/*
 * Prints a table of the active threads showing their id, name and state, ordered by ascending
 * thread id.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.List;

import oracle.commons.helpers.Utilities;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

public final class Tasks extends Cmd {
    private final Language lang = Language.getInstance();

    @Override
    public void execute() {
        final TableBuilder<Thread> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("TB_ID"), Thread::getId);
        tableBuilder.addColumn(lang.txt("TB_NAME"), Thread::getName);
        tableBuilder.addColumn(lang.txt("TB_JOBID"), Thread::getState);

        final List<Thread> threadSet = Utilities.getActiveThreads();
        // Sorts ascending by id, so ids 12, 3 and 7 print as 3, 7, 12; the list returned by
        // getActiveThreads is sorted in place.
        threadSet.sort((t1, t2) -> {
            if (t1.getId() == t2.getId()) {
                return 0;
            } else {
                return (t1.getId() < t2.getId()) ? -1 : 1;
            }
        });
        StdUtil.println(tableBuilder.createString(threadSet));
    }
}
