/*
 * Collects, through chained setters, what a DBUpgradeInspector needs. create then passes the
 * builder itself to the inspector, which reads these package-private fields directly. newInstance
 * fixes config, job and logger; every other field stays null until its setter runs. The inspector
 * turns the three pfile strings into paths with Paths.get, so before, during and after must be
 * called before create, or a NullPointerException follows.
 */
package oracle.upgrade.commons.dbinspector;

import java.nio.file.Path;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;

/**
 * Builds a {@link DBUpgradeInspector}.
 *
 * @param <CONFIG>  The configuration type
 * @param <STAGE>   The stage type
 * @param <CONTEXT> The context type
 * @param <JOB>     The job type
 */
public class DBUIBuilder<CONFIG extends CommonConfig,
                         STAGE extends Enum<STAGE> & StageMethods,
                         CONTEXT extends Enum<CONTEXT>,
                         JOB extends CommonJob<STAGE, CONTEXT, JOB>> {

  final CONFIG config;
  final JOB job;
  final UpgLogger logger;
  STAGE stage;
  SteadyData<CONFIG, STAGE> steadyData;
  IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;
  Path tempDir;
  String beforeUpgPFile;
  String duringUpgPFile;
  String afterUpgPFile;
  Path logsBase;

  private DBUIBuilder(CONFIG config, JOB job, UpgLogger logger) {
    this.config = config;
    this.job = job;
    this.logger = logger;
  }

  public static <CONFIG extends CommonConfig,
                 STAGE extends Enum<STAGE> & StageMethods,
                 CONTEXT extends Enum<CONTEXT>,
                 JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> newInstance(CONFIG config, JOB job, UpgLogger logger) {
    return new DBUIBuilder<>(config, job, logger);
  }

  /**
   * Each setter overwrites the earlier value and returns this, so calls can be chained in any
   * order.
   */
  public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> stage(STAGE stage) {
    this.stage = stage;
    return this;
  }

  public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> steadyData(SteadyData<CONFIG, STAGE> steadyData) {
    this.steadyData = steadyData;
    return this;
  }

  public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> setDbiUtils(IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils) {
    this.dbiUtils = dbiUtils;
    return this;
  }

  public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> tempDir(Path tempDir) {
    this.tempDir = tempDir;
    return this;
  }

  public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> before(String beforeUpgPFile) {
    this.beforeUpgPFile = beforeUpgPFile;
    return this;
  }

  public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> during(String duringUpgPFile) {
    this.duringUpgPFile = duringUpgPFile;
    return this;
  }

  public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> after(String afterUpgPFile) {
    this.afterUpgPFile = afterUpgPFile;
    return this;
  }

  /**
   * @param logsBase the folder of the logs of the stage
   */
  public DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> logsBase(Path logsBase) {
    this.logsBase = logsBase;
    return this;
  }

  /**
   * Each call builds a new inspector from the current fields. The inspector copies them into its
   * own final fields, so later setter calls do not reach an inspector already made.
   */
  public DBUpgradeInspector<CONFIG, STAGE, CONTEXT, JOB> create() {
    return new DBUpgradeInspector<>(this);
  }
}
