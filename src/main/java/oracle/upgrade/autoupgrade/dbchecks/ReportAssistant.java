/*
 * Writes the report files of one checks or fixups stage into that stage's directory of the
 * configuration, using ReportFactory. Each factory method fixes the stage and supplies either
 * check results or fixup results, leaving the other null. The create method called must match the
 * data given: createFixUpsReports reads the fixup results, and the other two read the check
 * results. A failed write is raised as IO102.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.commons.boot.StageMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.reports.Format;
import oracle.upgrade.commons.reports.ReportFactory;

/**
 * Writes the reports of a checks or fixups stage into the folder of the stage.
 *
 * @param <CONFIG> The configuration type
 * @param <STAGE>  The stage type
 */
public class ReportAssistant<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> {

  private final SteadyData<CONFIG, STAGE> steadyData;
  /**
   * Check results keyed by container name; null in assistants built with fixup results.
   */
  private final Map<String, List<CheckResult<STAGE>>> checks;
  /**
   * Fixup results; null in assistants built with check results.
   */
  private final Multimap<String, FixupResult> fixups;
  private final CONFIG config;
  private final STAGE stage;
  private final UpgLogger logger;

  private ReportAssistant(SteadyData<CONFIG, STAGE> steadyData, Map<String, List<CheckResult<STAGE>>> checks,
                          Multimap<String, FixupResult> fixups, CONFIG config, StageMapper.CommonStage stage,
                          UpgLogger logger) {
    this.steadyData = steadyData;
    this.checks = checks;
    this.fixups = fixups;
    this.config = config;
    // The common stage is mapped to this product's stage enum, whose directory receives every
    // report.
    this.stage = StageMapper.getCommonStage(stage);
    this.logger = logger;
  }

  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
  ReportAssistant<CONFIG, STAGE> newPreChecksAssistant(SteadyData<CONFIG, STAGE> steadyData,
      Map<String, List<CheckResult<STAGE>>> checks, CONFIG config, UpgLogger logger) {
    return new ReportAssistant<>(steadyData, checks, null, config, StageMapper.CommonStage.PRECHECKS, logger);
  }

  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
  ReportAssistant<CONFIG, STAGE> newPostChecksAssistant(SteadyData<CONFIG, STAGE> steadyData,
      Map<String, List<CheckResult<STAGE>>> checks, CONFIG config, UpgLogger logger) {
    return new ReportAssistant<>(steadyData, checks, null, config, StageMapper.CommonStage.POSTCHECKS, logger);
  }

  /**
   * The reports of the fixups before the upgrade.
   */
  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
  ReportAssistant<CONFIG, STAGE> newPreFixUpsAssistant(SteadyData<CONFIG, STAGE> steadyData,
      Multimap<String, FixupResult> fixups, CONFIG config, UpgLogger logger) {
    return new ReportAssistant<>(steadyData, null, fixups, config, StageMapper.CommonStage.PREFIXUPS, logger);
  }

  /**
   * The reports of the checks run again after the fixups before the upgrade.
   */
  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
  ReportAssistant<CONFIG, STAGE> newPreFixUpsAssistant(SteadyData<CONFIG, STAGE> steadyData,
      Map<String, List<CheckResult<STAGE>>> checks, CONFIG config, UpgLogger logger) {
    // This has the same name as the fixup-results overload just above. The compiler picks between
    // them by argument type: a Map of check results selects this one, a Multimap of fixups the
    // other.
    return new ReportAssistant<>(steadyData, checks, null, config, StageMapper.CommonStage.PREFIXUPS, logger);
  }

  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
  ReportAssistant<CONFIG, STAGE> newPostFixUpsAssistant(SteadyData<CONFIG, STAGE> steadyData,
      Multimap<String, FixupResult> fixups, CONFIG config, UpgLogger logger) {
    return new ReportAssistant<>(steadyData, null, fixups, config, StageMapper.CommonStage.POSTFIXUPS, logger);
  }

  public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
  ReportAssistant<CONFIG, STAGE> newPostFixUpsAssistant(SteadyData<CONFIG, STAGE> steadyData,
      Map<String, List<CheckResult<STAGE>>> checks, CONFIG config, UpgLogger logger) {
    return new ReportAssistant<>(steadyData, checks, null, config, StageMapper.CommonStage.POSTFIXUPS, logger);
  }

  /**
   * The reports of the checks: in HTML, text, XML, the classic log and the checklist.
   */
  public void createChecksExecutionReports() throws CommonException {
    // Five formats are written in turn by one factory. The null name leaves the factory's default
    // report name.
    write(new ReportFactory<>(checks, steadyData, config, stage, logger), null,
        Format.HTML, Format.TEXT, Format.XML, Format.LOG, Format.CFG);
  }

  /**
   * The reports of the fixups, in HTML and XML, named after the database with "_fixups".
   */
  public void createFixUpsReports() throws CommonException {
    // For example, a database named "ORCL" gives the base name "orcl_fixups" for both the HTML and
    // the XML report.
    write(new ReportFactory<>(fixups, steadyData, config, stage, logger), config.getDbName().toLowerCase() + "_fixups",
        Format.HTML, Format.XML);
  }

  /**
   * The reports of the checks run again after the fixups: in HTML, text and the checklist.
   */
  public void createFixUpsCheckReports() throws CommonException {
    write(new ReportFactory<>(checks, steadyData, config, stage, logger), null, Format.HTML, Format.TEXT, Format.CFG);
  }

  private void write(ReportFactory<CONFIG, STAGE> factory, String name, Format... formats) throws CommonException {
    // The base folder and optional name are set once; only the format changes from one report to
    // the next.
    factory.setReportBase(config.getPath(stage.getDirectory()).toString());
    if (name != null) {
      factory.setReportName(name);
    }
    // Formats are written in the order given. The first IOException is raised as IO102 and stops
    // the loop, so later formats are not written. Each report that succeeds logs the location the
    // factory reports for its format.
    for (Format format : formats) {
      factory.setFormat(format);
      try {
        factory.generateReport();
      } catch (IOException e) {
        throw new IO102(e);
      }
      logger.info(factory.getReportLocation());
    }
  }
}
