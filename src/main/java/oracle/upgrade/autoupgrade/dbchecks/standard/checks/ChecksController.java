package oracle.upgrade.autoupgrade.dbchecks.standard.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.boot.ContextMapper;
import oracle.commons.boot.StageMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM132;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.CheckResult;

/**
 * This is a controller to execute the checks of a stage in all the containers of a database.
 *
 * @param <CONFIG>  The configuration type
 * @param <STAGE>   The stage type
 * @param <CONTEXT> The context type
 * @param <JOB>     The job type
 */
public class ChecksController<CONFIG extends CommonConfig,
                              STAGE extends Enum<STAGE> & StageMethods,
                              CONTEXT extends Enum<CONTEXT>,
                              JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonBackBone<STAGE, CONTEXT, JOB>
    implements Stoppable {

  private final CONFIG config;
  private final STAGE stage;
  private final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();
  private SteadyData<CONFIG, STAGE> steadyData = null;
  /**
   * Null until runChecks has run.
   */
  private Map<String, List<CheckResult<STAGE>>> results = null;
  // if we call stopNow before this object is initialized, it will be null.
  private DBUpgradeInspector<CONFIG, STAGE, CONTEXT, JOB> dbInspector = null;

  /**
   * Config and logger must not be null, and this fails at once if they are.
   */
  private ChecksController(CONFIG config, JOB job, STAGE stage, IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils,
                           UpgLogger logger) {
    super(job, logger);
    this.config = Objects.requireNonNull(config);
    this.stage = stage;
    this.dbiUtils = dbiUtils;
    this.logger = Objects.requireNonNull(logger);
  }

  /**
   * The checks before the upgrade, on newly loaded steady data.
   */
  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
                 CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  ChecksController<CONFIG, STAGE, CONTEXT, JOB> newPreInstance(CONFIG config, JOB job,
      IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils, UpgLogger logger) {
    return new ChecksController<>(config, job, StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS),
        dbiUtils, logger);
  }

  /**
   * The checks after the upgrade, on newly loaded steady data.
   */
  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
                 CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  ChecksController<CONFIG, STAGE, CONTEXT, JOB> newPostInstance(CONFIG config, JOB job,
      IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils, UpgLogger logger) {
    return new ChecksController<>(config, job, StageMapper.getCommonStage(StageMapper.CommonStage.POSTCHECKS),
        dbiUtils, logger);
  }

  /**
   * The checks again after the fixups before the upgrade.
   */
  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
                 CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  ChecksController<CONFIG, STAGE, CONTEXT, JOB> newPreFxInstance(CONFIG config, JOB job,
      IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils, UpgLogger logger) {
    return new ChecksController<>(config, job, StageMapper.getCommonStage(StageMapper.CommonStage.PREFIXUPS),
        dbiUtils, logger);
  }

  /**
   * The checks again after the fixups after the upgrade.
   */
  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
                 CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  ChecksController<CONFIG, STAGE, CONTEXT, JOB> newPostFxInstance(CONFIG config, JOB job,
      IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils, UpgLogger logger) {
    return new ChecksController<>(config, job, StageMapper.getCommonStage(StageMapper.CommonStage.POSTFIXUPS),
        dbiUtils, logger);
  }

  /**
   * Loads the steady data of the database, keeps it in the context of each container and runs
   * the checks in all the containers.
   *
   * @return false when a rule of severity ERROR is broken
   * @throws CommonException when the data cannot be loaded or the run is stopped
   */
  public boolean executeChecks() throws CommonException {
    logger.info(lang.entxt("START"));
    // Each call loads new steady data; nothing loaded earlier is reused here.
    steadyData = new SteadyData<>(config, stage, logger);
    dbiUtils.loadSteadyDataContext(steadyData);
    CONTEXT key = ContextMapper.getCommonContext(ContextMapper.CommonContext.steady_data);
    // Kept under the configuration's own name too, as executeChecksAfterFixUps reads it from
    // there.
    saveToConName(dbiUtils.configToConName(), key, steadyData);
    for (String conName : dbiUtils.configToConNames()) {
      saveToConName(conName, key, steadyData);
    }
    runChecks();
    logger.info(lang.entxt("END"));
    // Only a result of severity ERROR fails the stage. With no results at all the checks pass.
    return results.values().stream().flatMap(List::stream).noneMatch(r -> r.getSeverity() == Severity.ERROR);
  }

  /**
   * Runs the checks again after the fixups, on the steady data loaded before them.
   *
   * @throws CommonException when there is no steady data or the run is stopped
   */
  public void executeChecksAfterFixUps() throws CommonException {
    logger.info(lang.entxt("START"));
    Optional<SteadyData<CONFIG, STAGE>> opcData = getFromConName(dbiUtils.configToConName(),
        ContextMapper.getCommonContext(ContextMapper.CommonContext.steady_data));
    // COM132 is thrown when executeChecks has not stored steady data under this configuration
    // before.
    steadyData = opcData.orElseThrow(COM132::new);
    runChecks();
    logger.info(lang.entxt("END"));
  }

  private void runChecks() throws CommonException {
    // The folder is created first, because the inspector is given it as its logs base.
    Path logsBase = config.getPath(stage.getDirectory());
    try {
      Files.createDirectories(logsBase);
    } catch (IOException e) {
      throw new IO102(e);
    }
    // Assigned before the checks run, so that stopNow can reach the inspector while they run.
    dbInspector = DBUIBuilder.newInstance(config, getJob(), logger)
        .stage(stage)
        .steadyData(steadyData)
        .setDbiUtils(dbiUtils)
        .tempDir(config.getPath(Directory.TEMP_DIR))
        .before(PFileLocation.getBeforePFileLocation(config))
        .during(PFileLocation.getDuringPFileLocation(config))
        .after(PFileLocation.getAfterPFileLocation(config))
        .logsBase(logsBase)
        .create();
    try {
      results = dbInspector.executeChecksInAllContainers(stage);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new JobAbortRequest();
    }
  }

  public SteadyData<CONFIG, STAGE> getSteadyData() {
    return steadyData;
  }

  /**
   * @return the broken rules by container; null before the checks ran
   */
  public Map<String, List<CheckResult<STAGE>>> getResults() {
    return results;
  }

  @Override
  public void stopNow() {
    logger.info(lang.entxt("START"));
    // Before runChecks builds the inspector there is nothing to stop, so this only logs.
    if (dbInspector != null) {
      dbInspector.stopNow();
    }
    logger.info(lang.entxt("END"));
  }
}
