/*
 * Shows a container's progress for stages tracked as a single number. ReportUtils supplies at most
 * one record pairing the container name with its progress, and report lays it out as a two-column
 * table whose second column goes through Record::percentage. Missing data yields the empty-result
 * message. Any exception is logged as a warning and yields an empty string.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.container;

import java.util.List;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.console.cmds.status.StatusUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.utils.ux.Record;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

public class GenericReport< CONTEXT extends Enum<CONTEXT>> implements IReport {
    private final CommonJob<?, CONTEXT, ?> job;
    private final String conName;
    private final CONTEXT contextVal;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    public GenericReport(final String conName,
                         final CommonJob<?, CONTEXT, ?> job,
                         final CONTEXT containerContextVal,
                         final UpgLogger logger) {
        this.conName = conName;
        this.job = job;
        this.logger = logger;
        this.contextVal = containerContextVal;
    }

    @Override
    public  String report() {
        logger.info(lang.entxt("START"));
        try {
            // The list is empty when nothing is stored for this container and context value, which
            // leads to the empty-result message below.
            final List<Record<String, Integer>> records = ReportUtils.createSimpleRecord(job,contextVal,conName);
            if (records.isEmpty()) {
                return lang.txt("CSJC_M7");
            }

            final TableBuilder<Record<String, Integer>> tableBuilder = new TableBuilder<>();
            tableBuilder.addColumn(lang.txt("CSJS_M6"), Record::key);
            // The column uses Record::percentage rather than the raw Integer value.
            tableBuilder.addColumn(lang.txt("CSG_M4"),Record::percentage);

            final String table = StatusUtils.formatTable(tableBuilder.createString(records),logger);

            logger.info(lang.entxt("END"));
            return  Constants.NEW_LINE + table;
        } catch (Exception e) {
            logger.warn(e.getMessage(),e);
            return "";
        }
    }
}
