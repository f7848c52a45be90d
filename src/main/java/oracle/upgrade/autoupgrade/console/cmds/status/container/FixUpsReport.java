/*
 * Renders a container's fixup tasks as a three-column table of name, state and details. fxRecords
 * pulls the ComposedState stored for the container and context value and builds one row per fixup
 * that has both a state and an elapsed time. It then sorts the rows by name. deriveFixupDetails
 * chooses the detail text by state: running minutes, the finished duration plus task info, or the
 * recorded error. report wraps the rows in a table, returns the empty-result message when there
 * are none, and returns an empty string after a warning on any exception.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.container;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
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
import oracle.upgrade.autoupgrade.utils.ux.Threecord;

public class FixUpsReport<CONTEXT extends Enum<CONTEXT>>  implements IReport {
    private final CommonJob<?, CONTEXT, ?> job;
    private final String conName;
    private final CONTEXT contextVal;
    private final UpgLogger logger;

    private final Language lang = Language.getInstance();

    public FixUpsReport(final String conName,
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
            final List<Threecord<String, String, String>> records = fxRecords();
            if (records.isEmpty()) {
                return lang.txt("CSJC_M7");
            }

            final TableBuilder<Threecord<String, String, String>> tableBuilder = new TableBuilder<>();
            tableBuilder.addColumn(lang.txt("CSJC_M4"), Threecord::col0);
            tableBuilder.addColumn(lang.txt("CSJC_M6"), Threecord::col1);
            tableBuilder.addColumn(lang.txt("CSG_M5"), Threecord::col2);

            final String table = StatusUtils.formatTable(tableBuilder.createString(records),logger);

            logger.info(lang.entxt("END"));

            return Constants.NEW_LINE + table;
        } catch (Exception e) {
            logger.warn(e.getMessage(),e);
            return "";
        }
    }

    /**
     * STARTED gives the elapsed minutes, e.g. 5 gives "5 min". FINISHED uses the state history and
     * ignores elapsedTimeInCurrentStage. ERROR gives the stored error text. Every other state
     * gives an empty string.
     */
    private String deriveFixupDetails(String fixup, TaskState currentFixUpState,long elapsedTimeInCurrentStage,ComposedState comp ) {
        switch (currentFixUpState) {
            case STARTED:
                return String.format("%d min", elapsedTimeInCurrentStage);
            case FINISHED:
                return calculateElapsed(fixup, comp);
            case ERROR:
                return fillErrorInfo(fixup,comp);
            default:
                return "";
        }
    }

    /**
     * Returns an empty string when no error text is recorded for the fixup.
     */
    private String fillErrorInfo(final String fixup,  final ComposedState comp) {
        final StringBuilder sb = new StringBuilder();
        Optional<String> opcInfo = comp.getTaskError(fixup);
        opcInfo.ifPresent(sb::append);
        return sb.toString();
    }

    /**
     * Scans the history in list order. start keeps the last STARTED seen, and the loop stops at
     * the first FINISHED, so later restarts are ignored. With STARTED and FINISHED 7 min 40 s
     * apart, until() truncates to 7 and the text is "~7 min". Without both timestamps no duration
     * is written, and any task info then begins with a leading space.
     */
    private String calculateElapsed(final String fixup,  final ComposedState comp) {
        final List<Record<TaskState, LocalDateTime>> records = comp.taskStates(fixup);
        LocalDateTime start = null;
        LocalDateTime end = null;
        for (Record<TaskState, LocalDateTime> record : records) {
            if (record.key() == TaskState.STARTED) {
                start = record.value();
            }

            if (record.key() == TaskState.FINISHED) {
                end = record.value();
                break;
            }
        }

        final StringBuilder sb = new StringBuilder();
        if (start != null && end != null) {
            long delta = start.until(end,ChronoUnit.MINUTES);
            sb.append("~").append(delta).append(" min");
        }
        Optional<String> opcInfo = comp.getTaskInfo(fixup);
        opcInfo.ifPresent(s -> sb.append(" ").append(s));
        return   sb.toString();
    }

    /**
     * A fixup is skipped when it has no state or no elapsed time, even when it is FINISHED or
     * ERROR and its detail text does not use that time.
     */
    private List<Threecord<String, String, String>> fxRecords() {
        List<Threecord<String,String,String>> records = new ArrayList<>();
        // The result is typed as ComposedState only by generic inference. A stored object of
        // another type fails when it is unwrapped, inside report's try block.
        final Optional<ComposedState> optionalComposedState = job.getFromDB(conName,contextVal);
        if ( !optionalComposedState.isPresent() ) {
            return Collections.emptyList();
        }

        ComposedState comp = optionalComposedState.get();
        for(String fixup : comp.tasksList()) {
            final Optional<TaskState> opcFixUpState = comp.taskState(fixup);
            if ( !opcFixUpState.isPresent()) {
               continue;
            }
            TaskState currentFixUpState = opcFixUpState.get();

            final Optional<Long> opcElapsedTime = comp.elapsedTimeInCurrentState(fixup);
            if ( !opcElapsedTime.isPresent() ) {
                continue;
            }
            long elapsedTimeInCurrentStage = opcElapsedTime.get();
            String details = deriveFixupDetails(fixup,currentFixUpState,elapsedTimeInCurrentStage,comp);
            Threecord<String,String,String> newRow =  Threecord.newInstance(fixup,currentFixUpState.name(),details);
            records.add(newRow);
        }

        // Rows are sorted by fixup name with case-sensitive string ordering.
        records.sort(Comparator.comparing(Threecord::col0));
        return records;
    }
}
