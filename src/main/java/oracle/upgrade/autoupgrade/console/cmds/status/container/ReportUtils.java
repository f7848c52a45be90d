/*
 * Builds the single progress record that GenericReport turns into a table.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.container;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.pojo.CommonJob;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.ux.Record;

public class ReportUtils {
    private ReportUtils() {
    }

    /**
     * Returns an immutable list: empty when the job holds no stored value for the container and
     * context, otherwise one record pairing conName with the SimpleState progress. Callers cannot
     * add to it.
     */
    public static  <CONTEXT extends Enum<CONTEXT>> List<Record<String,Integer>> createSimpleRecord(final CommonJob<?, CONTEXT, ?> job,
                                                                                                   final CONTEXT contextValue,
                                                                                                   final String conName) {
        final Optional<SimpleState> opcSimple = job.getFromDB(conName,contextValue);
        if (!opcSimple.isPresent()) {
            return Collections.emptyList();
        }
        final SimpleState comp = opcSimple.get();
        final Record<String, Integer> record = Record.newInstance(conName, comp.getProgress());
        return Collections.singletonList(record);
    }
}
