/*
 * Builds the text status for the job's current stage: a heading, then a table with one row per
 * container name and its progress percentage for that stage. Container names come from dbiUtils,
 * except that with proactive fixups in the post-checks or post-fixups stage only CDB$ROOT is
 * listed. The stage is mapped to a context value, which keys the progress stored in the job for
 * each container. A stage with no context value gets a message in place of the table.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.job.stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.EnumMapper;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.console.cmds.status.StatusUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.Quantifiable;
import oracle.upgrade.autoupgrade.utils.ux.Record;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

public class FxChecks<STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>>
    implements IReport {
    private final CommonConfig config;
    private final CommonJob<STAGE, CONTEXT, ?> job;
    private final IDbiUtils<?, STAGE, CONTEXT, ?> dbiUtils;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    public FxChecks(
        final CommonConfig config,
        final CommonJob<STAGE, CONTEXT, ?> job,
        final IDbiUtils<?, STAGE, CONTEXT, ?> dbiUtils,
        final UpgLogger logger) {
        this.config = config;
        this.job = job;
        this.logger = logger;
        this.dbiUtils = dbiUtils;
    }

    @Override
    public String report() {
        final STAGE stage = job.getStage();

        final List<String> conNames;
        if (Utilities.isProactiveFixups(config)) {
            // The casts let the job's own stage enum be matched against the common stage set; a
            // STAGE type that is not an EnumMapper would throw ClassCastException here.
            if (((EnumMapper<STAGE, ?, ?>) stage).isSameAs(StageMapper.CommonStage.POSTCHECKS)
                || ((EnumMapper<STAGE, ?, ?>) stage).isSameAs(StageMapper.CommonStage.POSTFIXUPS)) {
                conNames = Collections.singletonList("CDB$ROOT");
            } else {
                conNames = dbiUtils.configToConNames();
            }
        } else {
            conNames = dbiUtils.configToConNames();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(Constants.NEW_LINE);

        sb.append(lang.txt("CSJS_M4")).append(Constants.NEW_LINE);

        final Optional<CONTEXT> opc = dbiUtils.stageToContextValue(stage);

        // Without a context value there is no stored progress to look up, so the report holds only
        // the heading and a message naming the stage.
        if (!opc.isPresent()) {
            sb.append(Constants.NEW_LINE).append(lang.txt("CSJS_M7", stage.name()));
            return sb.toString();
        }

        final CONTEXT contextValue = opc.get();

        final List<Record<String, Integer>> records = new ArrayList<>();
        conNames.forEach(conName -> {
            final Optional<Quantifiable> genericOpc = this.job.getFromDB(conName, contextValue);
            // A container with nothing stored shows 0, so each listed name still gets a row.
            final int progress = genericOpc.map(Quantifiable::getProgress).orElse(0);
            records.add(Record.newInstance(conName, progress));
        });

        TableBuilder<Record<String, Integer>> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("CSJS_M6"), Record::key);
        // The progress column is headed by the raw enum name of the stage.
        tableBuilder.addColumn(stage.name(), Record::percentage);

        final String table = StatusUtils.formatTable(tableBuilder.createString(records), logger);

        sb.append(Constants.NEW_LINE);
        sb.append(table);

        return sb.toString();
    }
}
