/*
 * When neither the config nor the config-values option is given, builds a default patching setup
 * from the home and SID values this link holds. It derives a log base directory from a small
 * in-memory config, creates jobs, config and patches directories under it, writes a config file
 * that points at them, and registers that file on the gear. process wraps the work so I/O and
 * common errors surface as ConfigurationError, and it moves to the next link only when the work
 * does not throw. Without both a home and a SID it fails with a configuration error.
 */
package oracle.patch.config.links.links;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CliOption;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.pojo.DbAvailability;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchMethod;

public class NoConfigSupport
  extends CLILink<PatchSettingsGear> {
  private final Language lang = Language.getInstance();
  private final String envOH;
  private final String envSid;
  private final String envTnsAdmin;

  /**
   * Define an instance of ORACLE_HOME and ORACLE_SID
   *
   * @param envOH value of ORACLE_HOME
   * @param envSid value of ORACLE_SID
   * @param envTnsAdmin value of TNS_ADMIN
   */
  public NoConfigSupport(String envOH, String envSid, String envTnsAdmin) {
    this.envOH = envOH;
    this.envSid = envSid;
    this.envTnsAdmin = envTnsAdmin;
  }

  /**
   * Takes the home, SID and TNS admin values from Constants; the other constructor lets callers
   * pass their own.
   */
  public NoConfigSupport() {
    this(Constants.ORACLE_HOME_ENV, Constants.ORACLE_SID_ENV, Constants.TNS_ADMIN_ENV);
  }

  @Override
  public void process(PatchSettingsGear gear) {
    try {
      process_(gear);
      nextLink(gear);
    } catch (CommonException | IOException e) {
      throw new ConfigurationError(e.getMessage(), e);
    }
  }

  private void process_(PatchSettingsGear gear) throws IOException, CommonException {
    UpgLogger logger = gear.getLogger();
    // Should we get out?
    boolean hasConfig = gear.getOptionsList().hasOption(CliOption.CONFIG.val());
    boolean isConfigValues = gear.getOptionsList().hasOption(CliOption.CONFIG_VALUES.val());

    if (hasConfig || isConfigValues) {
      logger.info(lang.entxt("SKIPPING_LINK"/*{0}*/, this.getClass().getName()));
      return;
    }

    // Home and SID are both required; the TNS admin value is optional and only changes one line of
    // the written config.
    if (envSid != null && envOH != null) {
      // Assumption here is that we work with bootargs not mandatory and sid exist
      String utilityName = BootSettings.utilityName.get();
      String prefix = BootSettings.getOptions().getUtility().map(Utility::getPrefix).orElse("N/A");

      // Only sid and source_home are given to this parser, which is enough for getLogsLocation to
      // resolve a base directory before any config file exists.
      FileParser fileParser = FileParser.newByteInstance(String
        .join(
          Constants.NEW_LINE,
          String.format("%s.%s=%s", prefix, "sid", this.envSid),
          String.format("%s.%s=%s", prefix, "source_home", this.envOH))
        .getBytes(),
        true
      );


      Path defaultBaseDir = CommonConfigUtils.getLogsLocation(fileParser, gear, false);
      logger.info(lang.entxt("NCS_LOCATION", defaultBaseDir));
      // The location goes to standard error as well as the log, so the user sees where the
      // generated files are placed.
      StdUtil.errPrintln(lang.entxt("NCS_LOCATION", defaultBaseDir));
      Path defaultGlobalDir = defaultBaseDir.resolve("global");
      Path jobDir = defaultBaseDir.resolve("jobs");
      Path configDir = defaultBaseDir.resolve("config");
      Path configFile = configDir.resolve("config.cfg");

      Path patchDir = defaultBaseDir.resolve("patches");

      // The list order is the file's line order; a null envTnsAdmin yields an empty line instead
      // of the TNS entry. The target home is the source home with ".target" appended, so a home of
      // /u01/db with prefix p gives "p.target_home=/u01/db.target". Patch, download, availability
      // and method are fixed to recommended, NO, offline and out-of-place.
      List<String> configContent = Arrays.asList(
        lang.txt("CONFIG_VALUES_COMMENT", utilityName),
        lang.txt("NCS_GLOBAL_PARAMETERS"),
        String.format("global.global_log_dir=%s", defaultGlobalDir),
        lang.txt("NCS_DB_LOCAL_PARAMETERS", this.envSid),
        String.format("%s.%s=%s", prefix, "log_dir", jobDir),
        String.format("%s.%s=%s", prefix, "sid", this.envSid),
        String.format("%s.%s=%s", prefix, "source_home", this.envOH),
        this.envTnsAdmin != null ? String.format("%s.%s=%s", prefix, "source_tns_admin_dir", this.envTnsAdmin) : "",
        String.format("%s.%s=%s", prefix, "target_home", this.envOH + ".target"),
        String.format("%s.%s=%s", prefix, "folder", patchDir),
        String.format("%s.%s=%s", prefix, "patch", PatchApply.RECOMMENDED),
        String.format("%s.%s=%s", prefix, "download", "NO"),
        String.format("%s.%s=%s", prefix, "db_availability", DbAvailability.OFFLINE),
        String.format("%s.%s=%s", prefix, "method", PatchMethod.OUTOFPLACE)
      );

      // Receives the config file path and the current time formatted as yyyyMMddHHmmss.
      CommonConfigUtils.makeConfigFile(configFile.toString(), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

      // Set the config file path to send user sid defined
      gear.setUserConfigFile(configFile.toString());
      // Create all directories
      Files.createDirectories(jobDir);
      // The config directory has to exist before writeAryToFile below creates config.cfg inside
      // it.
      Files.createDirectories(configDir);
      Files.createDirectories(patchDir);
      // Now that specs are created, write config file
      Utilities.writeAryToFile(configFile, configContent);
    } else {
      // Reached when either the home or the SID value is null.
      throw new ConfigurationError(lang.txt("NCS_NO_CONFIG_OR_DB"));
    }
  }
}
