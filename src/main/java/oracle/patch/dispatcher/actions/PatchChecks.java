/*
 * Runs the checks stage of a patch job. A checks controller is built over the config, the job and
 * the inner adapter, and it runs the checks; its result is the stage's result. After that, whether
 * the checks returned or threw, reports are written from the controller's steady data and results.
 * The adapter answers the engine's questions with the PRECHECKS stage, the config's containers,
 * the common check list and one key for fixups, so the engine needs no upgrade-specific state.
 */
package oracle.patch.dispatcher.actions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.ICheckList;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.dbchecks.ReportAssistant;
import oracle.upgrade.autoupgrade.dbchecks.standard.checks.ChecksController;
import oracle.upgrade.commons.dbinspector.CheckList;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.reports.ReportFactory;

/**
 * The checks of an analyze run of the patch utility: the checks every utility runs (those scoped
 * to patching among them) through the checks engine in the containers of the database, then their
 * reports in the job's prechecks folder, as analyze does for upgrades.
 */
public class PatchChecks extends ProcessPatchJobAction {

    public PatchChecks(final PatchConfig config, final PatchJob job, final UpgLogger jobLogger) {
        super(config, job, jobLogger, ExecutionEnv.SelectDB.SOURCE);
    }

    @Override
    public boolean executePatchStage() throws CommonException {
        // PatchDbiUtils is an inner class, so the adapter reads this action's config, job and
        // logger directly.
        final ChecksController<PatchConfig, PatchStage, PatchContext, PatchJob> controller =
                ChecksController.newPreInstance(config, job, new PatchDbiUtils(), logger);
        try {
            return controller.executeChecks();
        }
        finally {
            // The reports are made in the finally block, so checks that throw still leave reports
            // of what they gathered. When either the steady data or the results is null, no report
            // is attempted.
            if (controller.getSteadyData() != null && controller.getResults() != null) {
                ReportAssistant.newPreChecksAssistant(controller.getSteadyData(), controller.getResults(), config, logger)
                        .createChecksExecutionReports();
            }
        }
    }

    /**
     * What the checks engine needs of the patch utility: the containers keep their names, every
     * check registers its results, and the fixups of the checks are kept under one key.
     */
    private final class PatchDbiUtils implements IDbiUtils<PatchConfig, PatchStage, PatchContext, PatchJob> {

        @Override
        public PatchJob getJob() {
            // This is the same job the action was built with, so the engine records against the
            // running patch job.
            return job;
        }

        @Override
        public Optional<String> translateName(final String conName) {
            return Optional.empty();
        }

        /**
         * CDB$ROOT (when included) and the PDBs of a CDB; the database itself otherwise.
         */
        @Override
        public List<String> configToConNames() {
            final List<String> names = new ArrayList<>();
            // For a non-CDB only the SID is listed, and the root flag and PDB list are not read.
            // For example, a CDB with the root included and PDBs P1 and P2 gives ["CDB$ROOT",
            // "P1", "P2"], with the root always first.
            if (!config.isCdb()) {
                names.add(config.getSid());
                return names;
            }
            if (config.isIncludeCDBRoot()) {
                names.add("CDB$ROOT");
            }
            names.addAll(config.getPdbNamesList(PatchStage.PRECHECKS));
            return names;
        }

        @Override
        public String configToConName() {
            // The shared helper is given the PRECHECKS stage, matching the PDB list used above.
            return Utilities.configToConName(config, PatchStage.PRECHECKS);
        }

        @Override
        public PatchContext fxContextValue(final Supplier<Optional<PatchStage>> supplier) {
            // The supplier is never called, so no stage changes where fixups are stored.
            return PatchContext.fix_ups_list;
        }

        @Override
        public Optional<PatchContext> opcFxContextValue(final Supplier<Optional<PatchStage>> supplier) {
            return Optional.of(PatchContext.fix_ups_list);
        }

        @Override
        public boolean registerCheck() {
            return true;
        }

        @Override
        public List<String> getPdbNamesList(final PatchStage stage) {
            // The caller's stage is passed through here, unlike configToConNames, which always
            // reads the PRECHECKS list.
            return config.getPdbNamesList(stage);
        }

        @Override
        public PatchStage stageValueOf(final String stage) {
            return PatchStage.valueOf(stage);
        }

        @Override
        public ICheckList<PatchConfig, PatchStage, PatchContext> getCheckList(final SteadyData<PatchConfig, PatchStage> steadyData,
                final Path beforeUpgPFile, final Path duringUpgPFile, final Path afterUpgPFile, final Path tempDir,
                final UpgLogger logger) {
            // Only the common checks are built, and the three parameter-file paths are not used.
            // The engine gets this adapter and the PRECHECKS stage, so its lookups come back here.
            return CheckList.commonChecks(new CommonChecksEngine<>(config, steadyData, PatchStage.PRECHECKS, this, tempDir, logger));
        }

        @Override
        public void loadSteadyDataContext(final SteadyData<PatchConfig, PatchStage> steadyData)
                throws JobAbortRequest, CommonException {
            // The steady data loads its own context, with no patch-specific step before or after.
            steadyData.loadContext();
        }

        @Override
        public ReportFactory<?, ?> getReportFactory(final Map<String, List<CheckResult<PatchStage>>> checksResults,
                final SteadyData<PatchConfig, PatchStage> steadyData) {
            // Reports are always labelled with the PRECHECKS stage, whatever stage the results
            // carry.
            return new ReportFactory<>(checksResults, steadyData, PatchStage.PRECHECKS, logger);
        }

        /**
         * The patch utility changes no parameter file.
         */
        @Override
        public Predicate<PatchStage> getFailingStagePredicateForChangingPFiles() {
            return stage -> false;
        }

        @Override
        public Optional<Container> getContainer(final String conName, final PatchStage stage) {
            // The stage is ignored; a container is found by name in the config alone, and it is
            // empty when the name is unknown.
            return config.getContainer(conName);
        }

        @Override
        public Optional<PatchContext> stageToContextValue(final PatchStage stage) {
            // No stage maps to a context value, so nothing is stored per stage.
            return Optional.empty();
        }
    }
}
