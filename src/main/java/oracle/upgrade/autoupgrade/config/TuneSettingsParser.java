/*
 * Parses the tune_setting config value, a comma-separated list of key=value pairs, into a map from
 * TuneSetting to value. mapTuneSettings returns an empty map for the "N/A" default; otherwise
 * buildMap splits the pairs and passes each to buildRecord. buildRecord checks the key against
 * TuneSetting, checks the value against that setting's allowed-values regex and a per-setting
 * numeric check, and stores only non-default values. Any malformed pair throws ConfigurationError
 * quoting that pair.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.commons.pojos.TuneSetting;

public class TuneSettingsParser {
  private final Language lang = Language.getInstance();
  private final String rawTuneSettings;

  private TuneSettingsParser(String rawTuneSettings) {
    this.rawTuneSettings = rawTuneSettings;
  }

  public static TuneSettingsParser newInstance(String rawTuneSettings) {
    return new TuneSettingsParser(rawTuneSettings);
  }

  /**
   * The value must parse as an int of at least 2. Because the broad catch also catches the inner
   * throw, a parse failure and a too-small number end in the same ConfigurationError, e.g. "1" and
   * "x" fail while "4" passes.
   */
  private void validateActiveNodes(final String value, final String keyValue) {
    try {
      final int threads = Integer.parseInt(value);
      if (threads < 2) {
        throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
      }
    } catch (final Exception e) {
      throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
    }
  }

  /**
   * NO_HINT, in any case, is accepted before parsing. Otherwise an int of at least 2 is required,
   * so "no_hint" and "8" pass while "1" fails.
   */
  private void validateQueryHint(final String value, final String keyValue) {
    try {
      if (value.equalsIgnoreCase("NO_HINT")) {
        return;
      }
      final int degree = Integer.parseInt(value);
      if (degree < 2) {
        throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
      }
    } catch (final Exception e) {
      throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
    }
  }

  /**
   * Only checks that the value parses as an int; zero and negative numbers pass.
   */
  private void validateUtlrpPdbInParallel(final String value, final String keyValue) {
    try {
      Integer.parseInt(value);
    } catch (final Exception e) {
      throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
    }
  }

  private void validateUtlrpThreadsPerPdb (final String value, final String keyValue) {
    try {
      Integer.parseInt(value);
    } catch (final Exception e) {
      throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
    }
  }

  /**
   * keyValue is the raw pair and is used only in error messages.
   */
  private void buildRecord(
    final Map<TuneSetting, String> map,
    final String key,
    final String value,
    final String keyValue) {
    final TuneSetting tuneSetting = TuneSetting.contains(key);
    if (tuneSetting == null) {
      throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
    }
    // find rather than matches is used, so unless the allowed-values regex is anchored, a match on
    // part of the value is enough.
    final Pattern pattern = Pattern.compile(tuneSetting.getAllowedValues(), Pattern.CASE_INSENSITIVE);
    final Matcher matcher = pattern.matcher(value);
    if (! matcher.find()) {
      throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
    }
    final boolean parameterIsNotDefault;
    switch (tuneSetting) {
      case ACTIVE_NODES_LIMIT: {
        validateActiveNodes(value, keyValue);
        parameterIsNotDefault = true;
        break;
      }
      case PROACTIVE_FIXUPS:
      case MAKE_PDBS_AVAILABLE:
      case DISTRIBUTED_UPGRADE: {
        // For these switches only true is stored. A false value leaves the key out of the map, so
        // later lookups see it as unset.
        parameterIsNotDefault = value.equalsIgnoreCase("true");
        break;
      }
      case UTLRP_PDB_IN_PARALLEL: {
        validateUtlrpPdbInParallel(value, keyValue);
        parameterIsNotDefault = true;
        break;
      }
      case QUERY_HINT_PARALLEL: {
        validateQueryHint(value, keyValue);
        parameterIsNotDefault = true;
        break;
      }
      case UTLRP_THREADS_PER_PDB: {
        validateUtlrpThreadsPerPdb(value, keyValue);
        parameterIsNotDefault = true;
        break;
      }
      // Settings that TuneSetting knows but this switch does not list are rejected.
      default: {
        throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
      }
    }
    if (parameterIsNotDefault) {
      // we do not want to put default parameter values in our map
      map.put(tuneSetting, value);
    }
  }

  /** Builds the map and then takes care of some corner cases. */
  Map<TuneSetting, String> buildMap() {
    final Map<TuneSetting, String> map = new HashMap<>();
    // Keys and values are passed on untrimmed. Trailing empty entries are dropped by split, but a
    // leading comma yields an empty entry that fails the length check. A repeated key overwrites
    // the earlier stored value, except that a repeated false switch is never stored.
    final String[] settings = rawTuneSettings.split(",");
    for (final String keyValue : settings) {
      // Exactly one = is required: "a=b=c" gives three parts and "a=" gives one, so both are
      // rejected.
      final String[] values = keyValue.split("=");
      if (values.length != 2) {
        throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
      }
      buildRecord(map, values[0], values[1], keyValue);
    }
    // make sure proactive fixups are enabled when distributed upgrade is
    if (map.containsKey(TuneSetting.DISTRIBUTED_UPGRADE) && ! map.containsKey(TuneSetting.PROACTIVE_FIXUPS)) {
      // E.g. "distributed_upgrade=true" alone maps both DISTRIBUTED_UPGRADE and PROACTIVE_FIXUPS
      // to true. Because "proactive_fixups=false" is never stored, it is overridden here too.
      map.put(TuneSetting.PROACTIVE_FIXUPS, "true");
    }
    return map;
  }

  /**
   * @see TuneSetting
   * */
  public Map<TuneSetting, String> mapTuneSettings() {
    // The comparison is case-sensitive, so only the exact tune_setting default "N/A" skips
    // parsing.
    if (rawTuneSettings.equals("N/A")) {
      return Collections.emptyMap();
    }
    return buildMap();
  }

}
