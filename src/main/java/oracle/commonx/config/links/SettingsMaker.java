/*
 * Chain link that builds the final settings object from what earlier links stored on the gear,
 * including the user configs from UserConfigCrafter and the hostname from PrefixesCalculator. On
 * the first execution it copies the gear's logger, paths, flags, checksums, configs, raw system
 * parameters, user actions and times into the settings builder and ends with createAndSet. On
 * later executions it only hashes a non-default internal config file and compares the result with
 * the checksum held by the current settings. When the checksums differ it applies the raw settings
 * again as system parameters. Every path ends by handing the gear to the next link.
 */
package oracle.commonx.config.links;

import java.util.function.Supplier;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.CommonSettingsBuilder;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public final class SettingsMaker<CONFIG extends CommonConfig, SYSTEM_PARAMETER extends CommonParameter, GEAR extends CommonGear<SYSTEM_PARAMETER, CONFIG, ?, ?>, SETTINGS extends CommonSettings<CONFIG, SYSTEM_PARAMETER, ?>>
    extends CLILink<GEAR> {
  private final Language lang = Language.getInstance();
  private final CommonSettingsBuilder<CONFIG, SYSTEM_PARAMETER, ?, SETTINGS, ?> builder;
  /**
   * Returns the settings already in use; read only on later executions, for the stored checksum
   * and to change system parameters.
   */
  private final Supplier<SETTINGS> settingsSupplier;

  public SettingsMaker(final CommonSettingsBuilder<CONFIG, SYSTEM_PARAMETER, ?, SETTINGS, ?> builder,
      final Supplier<SETTINGS> settings) {
    this.builder = builder;
    this.settingsSupplier = settings;
  }

  @Override
  public void process(GEAR gear) {
    UpgLogger logger = gear.getLogger();

    // on a later run, reload the system parameters if the internal config file has changed
    if (!gear.isFirstExecution()) {
      // An internal config file named "default" is never hashed and always takes the skip path
      // below.
      if (!gear.getInternalConfigFile().equals("default")) {
        String currentInternalConfigFileChecksum = Utilities.configFileChecksum(gear.getInternalConfigFile());
        SETTINGS settings = settingsSupplier.get();
        // A changed checksum reapplies the raw settings and skips the skip message; an equal one
        // falls through to it.
        if (!currentInternalConfigFileChecksum.equals(settings.getInternalConfigChecksum())) {
          // reread the edited internal config settings if it is not default
          settings.changeSysParams(gear.getRawSettings());
          logger.debug(this.getClass().getName());
          logger.info(lang.entxt("SP_MSG_19", gear.getInternalConfigFile(), BootSettings.utilityName.get()));
          nextLink(gear);
          return;
        }
        // fall through
      }
      // fall through
      logger.info(lang.entxt("SKIP", this.getClass().getName()));
      nextLink(gear);
      return;
    }
    logger.debug(this.getClass().getName());
    logger.debug("Crafting final settings object");
    // Nothing is produced until createAndSet closes the chain, so any new setting must be added
    // before it; setFirstExecution always receives true here because later runs returned above.
    builder.setUpgLogger(gear.getLogger())
        .setStateFile(gear.getStateFile())
        .setGlobalLogsDir(gear.getLogsBase())
        .setProgressWritingInterval(CommonConfigParameters.progressWritingInterval.getGlobalValue())
        .setConfigFilesBase(gear.getConfigFilesBase())
        .setConfigFilePath(gear.getUserConfigFile())
        .setSettingsFilePath(gear.getInternalConfigFile())
        .setConsole(gear.isConsole())
        .setDepMode(gear.getDeployMode())
        .setFirstExecution(gear.isFirstExecution())
        .setBuild(gear.getBuildInfo())
        .setDebug(gear.isDebug())
        .setDbs(gear.getUserConfigs())
        .addSysParams(gear.getRawSettings())
        .silent(gear.isSilent())
        .follower(gear.isFollower())
        .setRestoreOnFail(gear.isRestoreOnFail())
        .setAfterAction(gear.getUserActions().get(CommonConfigParameters.afterAction))
        .setBeforeAction(gear.getUserActions().get(CommonConfigParameters.beforeAction))
        .setUserConfigChecksum(gear.getUserConfigChecksum())
        .setInternalConfigChecksum(gear.getInternalConfigChecksum())
        .setGlobalLogsBase(gear.getGlobalLogsBase())
        .setSqlFileDir(gear.getSqlFileDir())
        .hostname(gear.getHostname())
        .startTime(gear.getStartTime())
        .setLoadPassword(gear.isLoadPassword())
        .createAndSet();

    nextLink(gear);
  }
}
