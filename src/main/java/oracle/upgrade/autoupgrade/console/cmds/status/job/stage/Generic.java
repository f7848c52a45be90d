/*
 * Builds the text status for the job's current stage as a heading plus a table of container name
 * and progress percentage, like FxChecks, but always lists every container name that dbiUtils
 * derives from the configuration. The stage is mapped to a context value that keys each
 * container's stored progress in the job.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.job.stage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.console.cmds.status.StatusUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.Quantifiable;
import oracle.upgrade.autoupgrade.utils.ux.Record;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

public class Generic<STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>>
    implements IReport {
    private final CommonJob<STAGE, CONTEXT, ?> job;
    private final IDbiUtils<?, STAGE, CONTEXT, ?> dbiUtils;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    public Generic(
        final CommonJob<STAGE, CONTEXT, ?> job,
        final IDbiUtils<?, STAGE, CONTEXT, ?> dbiUtils,
        final UpgLogger logger) {
        this.job = job;
        this.dbiUtils = dbiUtils;
        this.logger = logger;
    }

    @Override
    public String report() {
        STAGE stage = job.getStage();

        final StringBuilder sb = new StringBuilder();
        sb.append(Constants.NEW_LINE);

        sb.append(lang.txt("CSJS_M4")).append(Constants.NEW_LINE);

        Optional<CONTEXT> opc = dbiUtils.stageToContextValue(stage);

        // A stage with no context value ends the report after the heading with a message naming
        // the stage, and no table is built.
        if (!opc.isPresent()) {
            sb.append(Constants.NEW_LINE).append(lang.txt("CSJS_M7", stage.name()));
            return sb.toString();
        }

        final CONTEXT contextValue = opc.get();

        final List<Record<String, Integer>> records = new ArrayList<>();
        dbiUtils.configToConNames().forEach(conName -> {
            final Optional<Quantifiable> genericOpc = this.job.getFromDB(conName, contextValue);
            // Missing progress counts as 0; for example, containers A and B where only A has a
            // stored value of 40 give progress 40 and 0.
            final int progress = genericOpc.map(Quantifiable::getProgress).orElse(0);
            records.add(Record.newInstance(conName, progress));
        });

        TableBuilder<Record<String, Integer>> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("CSJS_M6"), Record::key);
        // The second column header is the stage enum's name.
        tableBuilder.addColumn(stage.name(), Record::percentage);

        String table = StatusUtils.formatTable(tableBuilder.createString(records), logger);

        sb.append(Constants.NEW_LINE);
        sb.append(table);

        return sb.toString();
    }
}
