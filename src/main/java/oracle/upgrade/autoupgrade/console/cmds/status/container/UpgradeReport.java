/*
 * Builds the status text for one container's upgrade job as a two-column table that pairs a name
 * with a percentage. ReportUtils.createSimpleRecord supplies the rows, TableBuilder lays them out,
 * and formatTable post-processes the raw text before a line break is put in front. An empty record
 * list returns a localized message, and any exception is logged as a warning and returns an empty
 * string.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.container;

import static oracle.commons.context.Constants.NEW_LINE;
import static oracle.upgrade.autoupgrade.console.cmds.status.StatusUtils.formatTable;

import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.ux.Record;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class UpgradeReport implements IReport {
    private final Language lang;
    private final String conName;
    private final UpgradeJob job;
    private final UpgLogger logger;
    private final ContextValues contextVal;

    public UpgradeReport(String conName, UpgradeJob job, ContextValues containerContextVal, UpgLogger logger) {
        this.lang = Language.getInstance();
        this.conName = conName;
        this.job = job;
        this.logger = logger;
        this.contextVal = containerContextVal;
    }

    @Override
    public String report() {
        logger.info(lang.entxt("START"));

        // Every failure while building the records or the table is caught below, so callers get an
        // empty string instead of an exception.
        try {
            final List<Record<String, Integer>> records = ReportUtils.createSimpleRecord(job, contextVal, conName);
            // With no rows there is no table to draw, so a localized message is returned and the
            // END log line is not written on this path.
            if (records.isEmpty()) {
                return lang.txt("CSJC_M7");
            }

            final TableBuilder<Record<String, Integer>> tableBuilder = new TableBuilder<>();
            tableBuilder.addColumn(lang.txt("CSJS_M6"), Record::key);
            tableBuilder.addColumn(lang.txt("CSG_M4"), Record::percentage);

            String table = formatTable(tableBuilder.createString(records), logger);

            logger.info(lang.entxt("END"));
            // The leading line break keeps the table from running into whatever text the caller
            // printed before it.
            return NEW_LINE + table;
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return "";
        }
    }
}
