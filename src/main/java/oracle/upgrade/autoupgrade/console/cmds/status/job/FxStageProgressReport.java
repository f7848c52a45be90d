/*
 * Produces the stage progress text for an upgrade job, with dedicated tables for the PDBSUPG and
 * DBUPGRADE stages. report switches on the job's current stage. PDBSUPG builds a per-PDB table,
 * which gains a host column when the config is a distributed upgrade. DBUPGRADE shows only the
 * progress of CDB$ROOT. Every other stage is delegated to StageProgressReport, using an IDbiUtils
 * that StateUtils creates for that stage. The table builders read progress stored in the job
 * through getFromDB, keyed by container name and a ContextValues entry, and each starts with the
 * same localized header line.
 */
package oracle.upgrade.autoupgrade.console.cmds.status.job;

import static oracle.commons.context.Constants.NEW_LINE;
import static oracle.upgrade.autoupgrade.console.cmds.status.StatusUtils.formatTable;
import static oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues.all_hosts_meta_info;
import static oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues.container_stage;
import static oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues.container_status;
import static oracle.upgrade.autoupgrade.utils.dbstate.StateUtils.opcFxContextValue;
import static oracle.upgrade.commons.helpers.UpgradeUtilities.isDistributedUpgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.console.cmds.status.StatusUtils;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.Quantifiable;
import oracle.upgrade.autoupgrade.utils.ux.Fourcord;
import oracle.upgrade.autoupgrade.utils.ux.Record;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.autoupgrade.utils.ux.Threecord;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class FxStageProgressReport implements IReport {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgradeJob job;
    private final UpgLogger logger;


    public FxStageProgressReport(UpgradeConfig uc, UpgradeJob job, UpgLogger logger) {
        this.uc = uc;
        this.job = job;
        this.logger = logger;
    }

    @Override
    public String report() {
        switch (job.getStage()) {
            case PDBSUPG:
                if (isDistributedUpgrade(uc)) {
                    return ddbuPDBUpgStage();
                } else {
                    return pdbUpgStage();
                }
            case DBUPGRADE:
                return dbUpgradeStage();
            default:
                // For every stage not handled above, a fresh dbiUtils is created for the current
                // stage so the generic report can read that stage's state.
                IDbiUtils<?, Stage, ContextValues, ?> dbiUtils = StateUtils.newInstance(job, uc, job.getStage(), logger);
                return new StageProgressReport<>(uc, job, dbiUtils, logger).report();
        }
    }

    /**
     * Reports a single row for CDB$ROOT. The stage is first mapped to a ContextValues key. If
     * there is no key, or the root has no stored Quantifiable under it, a localized message naming
     * the stage replaces the table. Otherwise the table is followed by a closing line that names
     * PDBSUPG.
     */
    private String dbUpgradeStage() {
        StringBuilder sb = new StringBuilder();
        sb.append(NEW_LINE);
        sb.append(lang.txt("CSJS_M4"));
        sb.append(NEW_LINE);

        final Stage stage = job.getStage();
        Optional<ContextValues> opc = StatusUtils.stageToContextValue(stage);
        if (!opc.isPresent()) {
            sb.append(NEW_LINE);
            sb.append(lang.txt("CSJS_M7", stage.name()));
            return sb.toString();
        }

        ContextValues contextValue = opc.get();
        // The literal CDB$ROOT serves both as the lookup key here and as the row label below.
        Optional<Quantifiable> genericOpc = job.getFromDB("CDB$ROOT", contextValue);
        if (!genericOpc.isPresent()) {
            sb.append(NEW_LINE);
            sb.append(lang.txt("CSJS_M7", stage.name()));
            return sb.toString();
        }

        final Quantifiable quantifiable = genericOpc.get();
        Record<String, Integer> record = Record.newInstance("CDB$ROOT", quantifiable.getProgress());
        List<Record<String, Integer>> records = Collections.singletonList(record);
        final TableBuilder<Record<String, Integer>> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("CSJS_M6"), Record::key);
        // The percentage column is headed by the raw stage name rather than by a localized header.
        tableBuilder.addColumn(stage.name(), Record::percentage);
        final String rawTable = tableBuilder.createString(records);
        String table = formatTable(rawTable, logger);
        sb.append(NEW_LINE);
        sb.append(table);
        sb.append(NEW_LINE);
        sb.append(lang.txt("CSJS_M10", Stage.PDBSUPG.name()));
        sb.append(NEW_LINE);
        return sb.toString();
    }

    /**
     * Adds a row for a PDB listed for the current stage only when three lookups all succeed: the
     * container's own stage, the progress key derived from it, and the Quantifiable stored under
     * that key. A container missing any of these is skipped rather than shown as zero, so the
     * table can have fewer rows than there are PDBs, or none at all.
     */
    private String pdbUpgStage() {
        StringBuilder sb = new StringBuilder();
        sb.append(NEW_LINE);
        sb.append(lang.txt("CSJS_M4"));
        sb.append(NEW_LINE);

        List<Threecord<String, String, Integer>> records = new ArrayList<>();
        for (String conName : uc.getPdbNamesList(job.getStage())) {
            Optional<Stage> innerStage = job.getFromDB(conName, container_stage);
            if (!innerStage.isPresent()) {
                continue;
            }

            final Stage containerStage = innerStage.get();
            // opcFxContextValue receives the container_stage lookup as a supplier, together with
            // the job stage, and yields the key that is then used to read this container's
            // progress.
            Optional<ContextValues> opcContext = opcFxContextValue(() -> job.getFromDB(conName, container_stage), job.getStage());
            if (!opcContext.isPresent()) {
                continue;
            }

            Optional<Quantifiable> quantifiable = job.getFromDB(conName, opcContext.get());
            if (!quantifiable.isPresent()) {
                continue;
            }

            // The row holds the PDB name, the container's own stage (which can differ from the job
            // stage) and the integer progress, which col2Percentage renders.
            records.add(Threecord.newInstance(conName, containerStage.name(), quantifiable.get().getProgress()));
        }

        final TableBuilder<Threecord<String, String, Integer>> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("CSJS_M6"), Threecord::col0);
        tableBuilder.addColumn(lang.txt("CSJS_M8"), Threecord::col1);
        tableBuilder.addColumn(lang.txt("CSG_M4"), Threecord::col2Percentage);
        String table = formatTable(tableBuilder.createString(records), logger);
        sb.append(NEW_LINE).append(table);
        return sb.toString();
    }

    /**
     * Applies the same per-PDB filtering as pdbUpgStage with two additions: a column naming the
     * host that acts on each PDB, and a detail column that shows ERROR instead of the percentage
     * when the container's status is ERROR. Host metadata comes from the job cache under
     * all_hosts_meta_info. When that entry is absent, the empty list makes every row fall back to
     * the local node's host name.
     */
    private String ddbuPDBUpgStage() {
        StringBuilder sb = new StringBuilder();
        sb.append(NEW_LINE);
        sb.append(lang.txt("CSJS_M4"));
        sb.append(NEW_LINE);

        final Optional<List<HostMeta>> opcHostMetas = job.getFromCache(all_hosts_meta_info);
        List<HostMeta> hostMetas = opcHostMetas.orElse(Collections.emptyList());
        // The local instance is resolved once, before the loop, and is used only as the fallback
        // host.
        final Instance localInstance = uc.getRACInfo().getLocalNode(uc);
        List<Fourcord<String, String, String, String>> records = new ArrayList<>();
        for (String conName : uc.getPdbNamesList(job.getStage())) {
            Optional<Stage> innerStage = job.getFromDB(conName, container_stage);
            if (!innerStage.isPresent()) {
                continue;
            }

            final Stage containerStage = innerStage.get();
            Optional<ContextValues> opcContext = opcFxContextValue(() -> job.getFromDB(conName, container_stage), job.getStage());
            if (!opcContext.isPresent()) {
                continue;
            }

            Optional<Quantifiable> quantifiable = job.getFromDB(conName, opcContext.get());
            if (!quantifiable.isPresent()) {
                continue;
            }

            // The first HostMeta whose PDB list contains this container wins, so a PDB listed by
            // two hosts shows whichever comes first. If no host lists it, the local instance's
            // host name is used.
            final String actionNode = hostMetas.stream()
                    .filter(hm -> hm.getPDBs().contains(conName))
                    .findFirst()
                    .map(HostMeta::getHostname)
                    .orElse(localInstance.getHostName());

            // error overrides percentage
            String detail;
            Optional<Status> innerStatus = job.getFromDB(conName, container_status);
            if (innerStatus.isPresent() && innerStatus.get() == Status.ERROR) {
                detail = Status.ERROR.name();
            } else {
                // %% writes a literal percent sign, so a progress of 42 becomes "42 %". Because
                // detail is already a string, the column below uses col2 rather than a percentage
                // formatter.
                detail = String.format("%s %%", quantifiable.get().getProgress());
            }
            records.add(Fourcord.newInstance(conName, containerStage.name(), detail, actionNode));
        }

        final TableBuilder<Fourcord<String, String, String, String>> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("CSJS_M6"), Fourcord::col0);
        tableBuilder.addColumn(lang.txt("CSJS_M8"), Fourcord::col1);
        tableBuilder.addColumn(lang.txt("CSG_M4"), Fourcord::col2);
        tableBuilder.addColumn(lang.txt("CSG_M8"), Fourcord::col3);
        String table = formatTable(tableBuilder.createString(records), logger);
        sb.append(NEW_LINE).append(table);
        return sb.toString();
    }
}
