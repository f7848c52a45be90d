package oracle.upgrade.autoupgrade.dbchecks.standard.fixups;

import java.nio.file.Path;
import java.util.HashMap;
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
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.COM110;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dbchecks.standard.FxHelper;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.FixupResult;

/**
 * This is a controller to execute the fixups in all the containers of a database.
 *
 * @param <CONFIG>  The configuration type
 * @param <STAGE>   The stage type
 * @param <CONTEXT> The context type
 * @param <JOB>     The job type
 */
public class FixUpsController<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>>
extends CommonBackBone<STAGE, CONTEXT, JOB>
implements Stoppable {
 
  private final CONFIG config;
 
  private final STAGE stage;
 
  // if we call stopNow before this object is initialized, it will be null.  
  private DBUpgradeInspector<CONFIG, STAGE, CONTEXT, JOB> dbInspector = null;
 
  private final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;
 
  /**
   * Keyed by container name; each entry lists the fixups that failed at runtime in that container.
   * Only scanResultsAndPrintExceptions fills it.
   */
  private final Map<String, List<String>> execErrorsFixup = new HashMap<>();
 
  private final UpgLogger logger;
 
  private final Language lang = Language.getInstance();
   
  /**
   * Constructor
   * 
   * @param config The configuration
   * @param job The Autoupgrade job
   * @param stage The stage this FixupsController is executing
   * @param dbiUtils Auxiliary class with the current situation of the databases
   * @param logger The logger
   */
  private FixUpsController(CONFIG config,
      JOB job,
      STAGE stage,
      IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils,
      final UpgLogger logger) {
    // The constructor is private, so the stage is fixed by one of the two factory methods. Config
    // and logger must be non-null; stage and dbiUtils are not checked.
    super(job, logger);
    this.config = Objects.requireNonNull(config);
    this.stage = stage;
    this.dbiUtils = dbiUtils;
    this.logger = Objects.requireNonNull(logger);
  }
 
  /**
   * Get a new instance in a 'pre-upgrade' scenario. The stage is resolved generically
   * through the StageMapper class.
   * 
   * @param <CONFIG>   The configuration type
   * @param <JOB>      The Job type
   * @param <STAGE>    The stage type
   * @param <CONTEXT>  The context type
   * @param config     The Configuration object
   * @param job        The Job object
   * @param dbiUtils   An auxiliary object to store the relationship between containers and database configs 
   * @param logger     The Logger to use
   * @return           The new instance
   */
  public static <CONFIG extends CommonConfig,
  STAGE extends Enum<STAGE> & StageMethods,
  CONTEXT extends Enum<CONTEXT>,
  JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  FixUpsController<CONFIG, STAGE, CONTEXT, JOB>
  newPreInstance(CONFIG config, JOB job, IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils, final UpgLogger logger) {
    // Pre-upgrade instances always run the common PREFIXUPS stage.
    return new FixUpsController<>(config, job,
        StageMapper.getCommonStage(StageMapper.CommonStage.PREFIXUPS),
        dbiUtils, logger);
  }
 
  /**
   * Get a new instance in a 'post-upgrade' scenario
   * 
   * @param <CONFIG>   The configuration type
   * @param <JOB>      The Job type
   * @param <STAGE>    The stage type
   * @param <CONTEXT>  The context type
   * @param config     The Configuration object
   * @param job        The Job object
   * @param dbiUtils   An auxiliary object to store the relationship between containers and database configs
   * @param logger     The Logger to use
   * @return           The new instance
   */
  public static <CONFIG extends CommonConfig,
  STAGE extends Enum<STAGE> & StageMethods,
  CONTEXT extends Enum<CONTEXT>,
  JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  FixUpsController<CONFIG, STAGE, CONTEXT, JOB>
  newPostInstance(CONFIG config, JOB job, IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils, final UpgLogger logger) {
    // Post-upgrade instances always run the common POSTFIXUPS stage.
    return new FixUpsController<>(config, job,
        StageMapper.getCommonStage(StageMapper.CommonStage.POSTFIXUPS),
        dbiUtils, logger);
  }
 
  /**
   * Executes the fixups in all the containers.
   * 
   * An interrupted execution is reported as a JobAbortRequest.
   * 
   * @throws CommonException When the fixups cannot be prepared or executed
   * 
   */
  public void executeFixUps() throws CommonException {
    logger.info(lang.entxt("START"));
    FxHelper.saveComposedState(stage, getJob(), config, dbiUtils, logger);
    String conName = dbiUtils.configToConName();
    // The container's steady data must already be in the context. If it is absent, orElseThrow
    // raises an unchecked IllegalStateException, not a CommonException.
    Optional<SteadyData<CONFIG, STAGE>> opcData = 
        getFromConName(conName, ContextMapper.getCommonContext(ContextMapper.CommonContext.steady_data));
    // dbInspector is assigned before the try, so from here on stopNow can reach the inspector.
    // getFixUpsResults and getSteadyData need this assignment to have happened first.
    dbInspector = DBUIBuilder.newInstance(config, getJob(), logger)
    .stage(stage)
    .steadyData(opcData.orElseThrow(IllegalStateException::new))
    .setDbiUtils(dbiUtils)
    .tempDir(config.getPath(Directory.TEMP_DIR))
    .before(PFileLocation.getBeforePFileLocation(config))
    .during(PFileLocation.getDuringPFileLocation(config))
    .after(PFileLocation.getAfterPFileLocation(config))
    .logsBase(getStageDirectory(stage))
    .create();
    try {
      logger.info(lang.entxt("EXECUTING_FIXUPS", config.getSid()));
      updateMessage(lang.txt("EXECUTING_FIXUPS_MSG"));
      dbInspector.executeFixUpsInAllContainers(stage);
      logger.info(lang.entxt("FINISHED_FIXUPS", config.getSid()));
      // This runs only when executeFixUpsInAllContainers returned normally. After COM103 or
      // COM110, runtime errors are not scanned and execErrorsFixup stays as it was.
      scanResultsAndPrintExceptions();
    } catch (InterruptedException e) {
      logger.warn(e.getMessage(), e);
      // resetting interruption status
      Thread.currentThread().interrupt();
      // The interrupt becomes a JobAbortRequest, so the caller aborts the job instead of this
      // method carrying on to END.
      throw new JobAbortRequest();
    } catch (COM103 | COM110 e) {
      // COM103 and COM110 are only logged as warnings, and the method then returns normally.
      logger.warn(e.getMessage(), e);
    }
    logger.info(lang.entxt("END"));
  }
 
  /**
   * Browse through the queue to check if there is any fixup that has failed during the execution
   * and print them in logs and error to let user know
   */
  void scanResultsAndPrintExceptions() {
    // putAll replaces the list of a container already present, so a second scan overwrites per
    // container rather than appending.
    execErrorsFixup.putAll(dbInspector.getFixupsWithRuntimeErrors());
    for (String conName: execErrorsFixup.keySet()) {
      for (String checkName: execErrorsFixup.get(conName)) {
        logger.errorBoth("FIXUP_WITH_RUNNING_EXCEPTION",
                conName, getJob().getStageName(), checkName);
        // Each failure is reported through the logger and also written to standard error for the
        // console user.
        StdUtil.errPrintln(lang.entxt("FIXUP_WITH_RUNNING_EXCEPTION",
            conName, getJob().getStageName(), checkName));
      }
    }
  }
 
  private Path getStageDirectory(STAGE stage) {
    return config.getPath(((StageMethods)stage).getDirectory());
  }
 
  /**
   * Returns the queue of fixup results.
   * 
   * @return The multimap of fixups for next stage execution
   */
  public Multimap<String, FixupResult> getFixUpsResults() {
    return dbInspector.getFixUpsQueue();
  }
 
  /**
   * Returns the steady data so next stage can use this instead of executing queries again.
   * 
   * @return The SteadyData of current state of the database
   */
  public SteadyData<CONFIG, STAGE> getSteadyData() {
    return dbInspector.getSteadyData();
  }
 
  @Override
  public void stopNow() {
    logger.info(lang.entxt("START"));
    // the execution thread of the fixup is aware of the interruption
    if (dbInspector != null) {
      // The inspector is null until executeFixUps builds it. A stop request arriving earlier only
      // logs START and END.
      dbInspector.stopNow();
    }
    logger.info(lang.entxt("END"));
  }
 
  /**
   * @return The map of errors
   */
  public Map<String, List<String>> getExecErrorsFixup() {
    return execErrorsFixup;
  }
 
}
