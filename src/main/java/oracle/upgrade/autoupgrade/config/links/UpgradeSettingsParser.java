/*
 * Validates the fatal-errors setting from the raw internal settings and stores it on the gear as a
 * list. The raw value must be a comma-separated list of word characters, hyphens and whitespace;
 * otherwise an error is logged and a ConfigurationError stops configuration.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.config.links.InternalSettingsParser;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;

public final class UpgradeSettingsParser extends InternalSettingsParser<UpgradeSysParameter,UpgradeSettingsGear> {
   /**
    * Example: "ORA-1, ORA-2" matches, but "ORA-1,,ORA-2" fails because each comma must be followed
    * by at least one allowed character.
    */
   private static final Pattern csv = Pattern.compile("^[\\w_\\-\\s]+(,[\\w_\\-\\s]+)*$");

   @Override
   protected void customParameterValidation(UpgradeSettingsGear gear, UpgLogger logger) {
      String rawFatalErrors = rawSettings.get(UpgradeSysParameter.DB_UPGRADE_FATAL_ERRORS);
      Matcher matcher = csv.matcher(rawFatalErrors);
      // The pattern is anchored at both ends, so find succeeds only when the whole value matches.
      if (!matcher.find()){
         logger.error(lang.entxt("SP_MSG_2"), lang.txt("SP_MSG_2"));
         throw new ConfigurationError(lang.entxt("SP_MSG_2"));
      }
      // Splits on commas and line breaks, so each error code becomes its own list element.
      List<String> fatalErrors = Arrays.asList(rawFatalErrors.trim().split("\\s*[,\\r\\n]+\\s*"));

      gear.setRawSettings(rawSettings);
      // Arrays.asList gives a fixed-size list; for example "A, B\nC" passes the pattern and is
      // stored as [A, B, C].
      gear.setUpgFatalErrors(fatalErrors);
   }
}
