package oracle.upgrade.autoupgrade.config.links;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.commonx.lang.Language;

/**
 * {@link VersionMatcher} is in charge of checking if the AutoUpgrade version is the same as the previous
 * one in the given log dir. The check is done by Checksum.
 */
public class VersionMatcher extends CLILink
{

  /**
   * Instantiate the flow
   */
  @Override
  public void process(SettingsGear gear)
  {

    Language lang = Language.getInstance();

    // Generate the checksum for the current execution
    String checkSum = generateCheckSum();

    // Build the checksum file
    String logDir = gear.getGlobalLogsBase();
    // The checksum is kept in a hidden file inside the global log base, so every run that shares
    // that log dir compares against the same file.
    Path fingerPrint = Paths.get(logDir, ".au-build");

    // First execution or hash regeneration: write the checksum instead of comparing it
    if (gear.isFirstExecution() || gear.isRegenHash()) {

      // Write checksum
      try {
        // Overwrites any older checksum, so after a first run or a hash regeneration the stored
        // value always matches the current build.
        Files.write(fingerPrint, checkSum.getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e) {
        throw new ConfigurationError(lang.txt("VM_M1", logDir));
      }
      this.nextLink(gear);
      return;
    }

    // It isn't the first execution, compare the checksum with the previous one

    // Checksum does not exist
    if (Files.notExists(fingerPrint)) {
      throw new ConfigurationError(lang.txt("VM_M2"));
    }

    try {
      // The stored text is trimmed and compared ignoring case, so a trailing newline or a
      // different hex case in the file does not cause a mismatch.
      String oldChecksum = new String(Files.readAllBytes(fingerPrint), StandardCharsets.UTF_8).trim();
      // Versions do not match, throw an exception
      if (oldChecksum.compareToIgnoreCase(checkSum) != 0) {
        throw new ConfigurationError(lang.txt("VM_M2"));

      }
    }
    catch (IOException e) {
      throw new ConfigurationError(lang.txt("VM_M3"));
    }
    this.nextLink(gear);
  }

  /**
   * Generate a CheckSum out of the BuildInfo. The Build Info is a collection of
   * KEY-VALUE parameters.
   * <p>
   * The md5hash is generated starting from this String. The resulting hash
   * should be the same between two execution, only if the two executions run
   * as the same version.
   *
   * @return AutoUpgrade Checksum
   */
  private String generateCheckSum()
  {
    StringBuilder sb = new StringBuilder();
    Map<String, String> buildInfo = ConfigUtils.buildInfo();
    // The hash depends on the iteration order of the build info map; two runs match only when both
    // the entries and their order are the same.
    buildInfo.forEach((key, value) -> sb.append(key).append(value)
        .append(Constants.NEW_LINE));

    return Utilities.md5Hash(sb.toString());
  }
}
