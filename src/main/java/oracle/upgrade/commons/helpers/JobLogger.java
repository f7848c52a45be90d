/*
 * Logs the job's configuration and the global settings, then the glogin.sql files of the
 * configured homes. The configuration and settings are written only when the job's stage at
 * construction equals the given setup stage. The glogin output is written on every log() call,
 * whatever the stage.
 */
package oracle.upgrade.commons.helpers;

import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class JobLogger<STAGE extends Enum<STAGE>> {
  private final CommonJob<STAGE, ?, ?> job;
  private final CommonConfig config;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();
  private final boolean setupStage;

  public JobLogger(CommonJob<STAGE, ?, ?> job, CommonConfig config,
                   UpgLogger logger, STAGE setupStage) {
    this.job = job;
    this.config = config;
    this.logger = logger;
    // The stage is captured once here, so a later change of the job's stage does not affect what
    // log() writes.
    this.setupStage = job.getStage() == setupStage;
  }

  public void log() {
    logConfig();
    logSettings();

    // Log the glogin.sql files of the Oracle homes
    new GLoginLogger(config, logger).log();
  }

  private void logConfig() {
    if (setupStage) {
      logger.info(lang.entxt("JL_UC", Utilities.getClassName(config.getClass()),
          job.getJobId(), config.toString()));
    }
  }

  private void logSettings() {
    if (setupStage) {
      // The settings come from the global singleton, not from the job or the config.
      CommonSettings<?, ?, ?> settings = Settings.getInstance();
      logger.info(lang.entxt("JL_UC", Utilities.getClassName(settings.getClass()),
          job.getJobId(), settings.toString()));
    }
  }
}
