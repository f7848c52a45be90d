package oracle.upgrade.autoupgrade.utils.dbstate;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import oracle.upgrade.autoupgrade.console.cmds.status.StatusUtils;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.CheckList;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.reports.ReportFactory;

/**
 * StateUtils is the Upgrade specific implementation of the IDbiUtils interface
 */
public class StateUtils implements IDbiUtils<UpgradeConfig, Stage, ContextValues, UpgradeJob>{
    //Job of this particular MI
    private final UpgradeJob          job;
    //AutoUpgrade configuration file
   private final UpgradeConfig       uc;
    //Stage of this MI
   private final Stage               stage;
   private final UpgLogger           logger;
    
   /**
    * Private so instances come only from newInstance, which rejects nulls, or from staticInstance,
    * which leaves job and logger null.
    */
   private StateUtils(final UpgradeJob job,
                      final UpgradeConfig uc,
                      final Stage stage,
                      final UpgLogger logger)
   {
       this.job=job;
       this.uc=uc;
       this.stage=stage;
       this.logger=logger;
   }

   /**
    * Creates an immutable instance of StateUtils
    * @param job UpgradeJob of this MI
    * @param uc UpgradeConfig of this MI
    * @param stage Stage of this MI
    * @param logger The active logger offered by AutoUpgrade
    * @return An immutable StateUtils
    */
   public static StateUtils newInstance(final UpgradeJob job,
                                        final UpgradeConfig uc,
                                        final Stage stage,
                                        final UpgLogger logger)
   {
       return new StateUtils(Objects.requireNonNull(job),
                             Objects.requireNonNull(uc),
                             Objects.requireNonNull(stage),
                             Objects.requireNonNull(logger));
   }

   /**
    * Private factory method to create an instance with no job/logger for stateless operations
    * that only access configuration and stage information.
    */
   private static StateUtils staticInstance(final UpgradeConfig uc, final Stage stage) {
       // Instances built here carry a null job and logger, and uc or stage may also be null. Use
       // them only for methods that touch the non-null fields.
       return new StateUtils(null, uc, stage, null);
   }

    /**
     * Never null for instances from newInstance. It is null for instances from staticInstance.
     */
    @Override
    public UpgradeJob getJob() {
        return this.job;
    }

    /**
     * Matches the source container name case-insensitively and returns the first configured target
     * name. It returns empty when no entry matches or the entry has no target name.
     */
    @Override
    public Optional<String> translateName(String conName) {
        return uc.getPdbOptionMap()
                .entrySet()
                .stream()
                .filter(conNameOption -> conNameOption.getKey()
                                                        .getName()
                                                        .equalsIgnoreCase(conName))
                                                        .map(Map.Entry::getValue)
                                                        .map(PDBOptions::getTargetName)
                                                        .findFirst();

    }

    @Override
    public List<String> configToConNames()
    {
        // Non-CDB cases use the SID as the only container name
        if (!uc.isCdb() && uc.getWorkOption().isInPlaceUpgrade()) {
            return Collections.singletonList(uc.getSID());
        }
        if (!uc.isCdb() && uc.getWorkOption() == WorkOption.unplugRelocate) {
            return Collections.singletonList(uc.getSID());
        }

        // With proactive fixups the post stages work on CDB$ROOT: each PDB gets its own as it is upgraded
        if (uc.getWorkOption().isProactiveFixups() && stage != null && stage.isPost()) {
            return Collections.singletonList("CDB$ROOT");
        }
        // Order is significant: CDB$ROOT comes first when included, then the PDBs for this stage.
        final List<String> containerNamesList = new ArrayList<>();
        if (uc.isIncludeCDBRoot()) {
            containerNamesList.add("CDB$ROOT");
        }
        // Add all PDBs
        containerNamesList.addAll(uc.getPdbNamesList(stage));

        // Callers cannot modify the result, matching the singleton lists above.
        return Collections.unmodifiableList(containerNamesList);
    }

    @Override
    public String configToConName() {
        return Utilities.configToConName(uc, stage);
    }

    /**
     * Same lookup as opcFxContextValue, but an unmapped stage raises IllegalArgumentException
     * instead of returning empty.
     */
    @Override
    public ContextValues fxContextValue(final Supplier<Optional<Stage>> supplier) {
        return opcFxContextValue(supplier, stage)
                .orElseThrow(IllegalArgumentException::new);
    }

    @Override
    public Optional<ContextValues> opcFxContextValue(final Supplier<Optional<Stage>> supplier) {
        // The supplier's stage wins when present. Otherwise this instance's stage is used, which
        // may be null for static instances.
        final Optional<Stage> suppliedStage=supplier.get();
        if(suppliedStage.isPresent())
            return StatusUtils.stageToContextValue(suppliedStage.get());
        return StatusUtils.stageToContextValue(this.stage);
    }

    /**
     * Requires a job, so only instances from newInstance may call this. It returns true only when
     * the re-execution marker for this stage's direction is not cached.
     */
    @Override
    public boolean registerCheck() {
        return !job.getFromCache(reExec())
                                        .isPresent();
    }

    private ContextValues reExec(){
        // Any stage that is not a pre stage, including post stages, maps to the postcheck marker.
        return this.stage.isPre()?
                ContextValues.prechecks_reexecution:
                ContextValues.postcheck_reexecution;
    }

    @Override
    public List<String> getPdbNamesList(Stage stage) {
        return uc.getPdbNamesList(stage);
    }

    @Override
    public Stage stageValueOf(String stage) {
        return Stage.valueOf(stage);
    }

    @Override
    public ICheckList<UpgradeConfig, Stage, ContextValues> getCheckList(final SteadyData<UpgradeConfig, Stage> steadyData,
                                                                    final Path beforeUpgPFile,
                                                                    final Path duringUpgPFile,
                                                                    final Path afterUpgPFile,
                                                                    final Path tempDir,
                                                                    final UpgLogger logger) {

        // Passes this instance as the engine's IDbiUtils and uses the stage fixed at creation. The
        // logger comes from the parameter, not from the field.
        final ChecksEngine engine = ChecksEngine.newInstance(this.uc, steadyData, this.stage, this,
                                                             beforeUpgPFile, duringUpgPFile, afterUpgPFile,
                                                             tempDir, logger);
        return new CheckList(engine);
    }

    @Override
    public void loadSteadyDataContext(SteadyData<UpgradeConfig, Stage> steadyData) throws JobAbortRequest, CommonException
    {
        steadyData.loadContext();
    }

    @Override
    public ReportFactory<?, ?> getReportFactory(Map<String, List<CheckResult<Stage>>> checksResults,
        SteadyData<UpgradeConfig, Stage> steadyData) {
        // Uses the instance logger, which is null for instances from staticInstance.
        return new ReportFactory<>(checksResults,
                                   steadyData,
                                   this.stage,
                                   logger);
    }

    @Override
    public Predicate<Stage> getFailingStagePredicateForChangingPFiles() {
        // Matches every post stage except POSTCHECKS itself.
        return stage -> stage.isPost() && stage != Stage.POSTCHECKS;
    }

    @Override
    public Optional<Container> getContainer(String conName, Stage stage) {
        return uc.getContainer(conName, stage);
    }

    @Override
    public Optional<ContextValues> stageToContextValue(Stage stage) {
        return StatusUtils.stageToContextValue(stage);
    }

    // ===== static convenience methods =====

    /**
     * Static version of translateName for callers that don't have a StateUtils instance.
     */
    public static Optional<String> translateName(final UpgradeConfig uc, final String conName) {
        // A null stage is enough here, because translateName reads only the configuration.
        return staticInstance(uc, null).translateName(conName);
    }

    /**
     * Reverse-translate a PDB target name back to the original PDB name by looking up
     * its config entry.
     *
     * @param uc the upgrade configuration
     * @param targetPdbName the target PDB name to reverse-translate
     * @return the original PDB name, or empty if not found
     */
    public static Optional<String> reverseTranslateName(final UpgradeConfig uc, final String targetPdbName) {
        // The inverse of translateName: it matches the target name case-insensitively and returns
        // the first source container name found.
        return uc.getPdbOptionMap()
                .entrySet()
                .stream()
                .filter(conNameOption -> conNameOption.getValue()
                                                        .getTargetName()
                                                        .equalsIgnoreCase(targetPdbName))
                                                        .map(Map.Entry::getKey)
                                                        .map(Container::getName)
                                                        .findFirst();
    }

    /**
     * Static version of configToConNames for callers that don't have a StateUtils instance.
     */
    public static List<String> ucToConNames(final UpgradeConfig uc, final Stage stage) {
        return staticInstance(uc, stage).configToConNames();
    }

    /**
     * Static version of configToConName for callers that don't have a StateUtils instance.
     */
    public static String ucToConName(final UpgradeConfig uc, final Stage stage) {
        return staticInstance(uc, stage).configToConName();
    }

    /**
     * Static version of opcFxContextValue for callers that don't have a StateUtils instance.
     */
    public static Optional<ContextValues> opcFxContextValue(final Supplier<Optional<Stage>> supplier,
                                                            final Stage stage) {
        // Only the stage is needed, so no configuration is required.
        return staticInstance(null, stage).opcFxContextValue(supplier);
    }
}
