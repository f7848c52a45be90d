package oracle.patch.config.links.links;

import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettingsGear;

public class ConfigDBValidations extends CLILink<PatchSettingsGear> {
  private final Language lang = Language.getInstance();

  @Override
  public void process(PatchSettingsGear gear) {
    UpgLogger logger = gear.getLogger();
    // Validations run only on the first execution of a mode that works on the database, whose
    // details the config then holds; otherwise the skip is logged and the chain goes on.
    if (!gear.isFirstExecution() || !gear.getDeployMode().databaseRequired()) {
      logger.info(lang.entxt("SKIPPING_LINK"/*{0}*/, this.getClass().getName()));
      nextLink(gear);
      return;
    }
    // Each user config entry is validated under its own prefix, so an error names the offending
    // entry.
    gear.getUserConfigMap().forEach(this::runValidations);
    nextLink(gear);
  }

  private void runValidations(String prefix, PatchConfig config) {
    // Run all runtime database validations
    validateDefinedRU(config, prefix);
  }
  // =========================================================================================
  // Here all Runtime database needed validations for filling CONFIGURE step
  // =========================================================================================

  // Validate that the RU defined is greater than source database
  void validateDefinedRU(PatchConfig config, String prefix) {
    // With no RU defined there is nothing to compare, so validation passes silently.
    String ru = config.getRUVersion().orElse(null);
    if (ru == null) {
      return;
    }
    String sourceVersion = config.getSourceVersion();
    int majorVersion = Utilities.getMajorVersion(ru);
    int majorVersionOfDb = Utilities.getMajorVersion(sourceVersion);

    // RU and source must share a major version; a 21 RU against a 19 database is rejected before
    // any finer comparison.
    if (majorVersion != majorVersionOfDb) {
      throw new ConfigurationError(lang.txt("CDBV_RU_MAJOR_VERSION_MISMATCH"/*{0}{1}{2}*/,
        prefix, majorVersion, majorVersionOfDb));
    }

    // The RU must be strictly newer; an equal version fails as well as an older one.
    if (Utilities.cmpVersions(ru, sourceVersion, 1) <= 0) {
      throw new ConfigurationError(lang.txt("CDBV_OLDER_VERSION"/*{0}{1}{2}*/, prefix, ru, sourceVersion));
    }
  }

}
