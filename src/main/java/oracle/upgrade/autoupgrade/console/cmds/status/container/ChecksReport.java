/*
 * Renders a container's task states for a checks stage as a two-column table. createRecords reads
 * the ComposedState the job stores for the container and context value, turns each task that has a
 * state into a name/detail pair, and sorts the pairs by task name. report lays these out through
 * TableBuilder and the common table formatter. It returns the empty-result message when there are
 * no rows.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.container;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.console.cmds.status.StatusUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.ComposedState;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.TaskState;
import oracle.upgrade.autoupgrade.utils.ux.Record;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

public class ChecksReport<CONTEXT extends Enum<CONTEXT>>  implements IReport {
    private final CommonJob<?, CONTEXT, ?> job;
    private final String conName;
    private final CONTEXT contextVal;
    private final UpgLogger logger;

    private final Language lang = Language.getInstance();

    public ChecksReport(final String conName,
                        final CommonJob<?, CONTEXT, ?> job,
                        final CONTEXT contextVal,
                        final UpgLogger logger) {
        this.conName = conName;
        this.job = job;
        this.logger = logger;
        this.contextVal = contextVal;
    }

    @Override
    public String report() {
        logger.info(lang.entxt("START"));
        try {
            final List<Record<String, String>> records = createRecords();
            if (records.isEmpty()) {
                return lang.txt("CSJC_M7");
            }

            final TableBuilder<Record<String, String>> tableBuilder = new TableBuilder<>();
            tableBuilder.addColumn(lang.txt("CSJC_M5"), Record::key);
            tableBuilder.addColumn(lang.txt("CSJC_M6"), Record::value);

            final String table = StatusUtils.formatTable(tableBuilder.createString(records),logger);

            logger.info(lang.entxt("END"));

            return Constants.NEW_LINE + table;
        } catch (Exception e) {
            logger.warn(e.getMessage(),e);
            return "";
        }
    }

    private List<Record<String,String>> createRecords() {
          List<Record<String,String>> records = new ArrayList<>();

          // An absent stored value leaves the list empty. A stored object that is not a
          // ComposedState throws ClassCastException here, which report turns into an empty string.
          job.getFromDB(conName,contextVal).ifPresent( obj -> {
              final ComposedState comp = (ComposedState)obj;
              comp.tasksList().forEach( taskName -> {
                  // Tasks with no recorded state are left out of the table.
                  comp.taskState(taskName).ifPresent(taskState -> {
                      String detail;
                      final Optional<Long> opcLong = comp.elapsedTimeInCurrentState(taskName);
                      // Only a STARTED task with a known elapsed time shows minutes: STARTED with
                      // 12 gives "STARTED (12 min)", while FINISHED stays "FINISHED".
                      if ( opcLong.isPresent() && taskState == TaskState.STARTED ) {
                          detail = String.format("%s (%d min)",taskState.name(),opcLong.get());
                      } else {
                          detail = taskState.name();
                      }
                      records.add(Record.newInstance(taskName,detail));
                  });

              });
          });

          // Keys are compared as plain strings, so ordering is case-sensitive and lexicographic
          // ("B" sorts before "a").
          records.sort(Comparator.comparing(Record::key));

          return records;
    }
}
