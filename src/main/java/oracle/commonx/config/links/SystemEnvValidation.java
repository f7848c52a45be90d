/*
 * Chain link that stops the run with a configuration error when PATH is missing, empty, or
 * contains any of < > % $ | ` or a newline, and also ';' outside Windows; otherwise it passes to
 * the next link.
 */
package oracle.commonx.config.links;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.config.CommonGear;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;

public class SystemEnvValidation<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

  @Override
  public void process(GEAR gear) {
    gear.getLogger();
    final Language lang = Language.getInstance();

    final String envPath = Utilities.getEnv("PATH");
    if (envPath == null || envPath.length() == 0) {
      throw new ConfigurationError(lang.entxt("SEV_M1"));
    }

    final Pattern pathPattern;
    if (!Utilities.isWindows()) {
      // outside Windows semicolons are rejected too
      pathPattern = Pattern.compile("[\\<\\>%\\$|\\n`;]");
    } else {
      pathPattern = Pattern.compile("[\\<\\>%\\$|\\n`]");
    }

    // find scans the whole value, so "/usr/bin;/bin" fails on Linux but passes on Windows.
    final Matcher matcher = pathPattern.matcher(envPath);

    if (matcher.find()) {
      throw new ConfigurationError(lang.entxt("SEV_M2"));
    }

    nextLink(gear);
  }
}
