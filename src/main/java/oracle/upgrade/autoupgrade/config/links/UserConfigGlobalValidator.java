package oracle.upgrade.autoupgrade.config.links;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commonx.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.commons.context.Constants;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * {@code UserConfigGlobalValidator} validates the user-config.cfg file.
 *
 */
public class UserConfigGlobalValidator extends CLILink
{

  private final Language lang = Language.getInstance();

  // Parser
  private FileParser parser = null;

  private final List<String> prefixes = new ArrayList<>();

  /**
   * Runs only on the first execution; later runs skip every check and pass the gear on unchanged,
   * so the prefixes list stays empty and setDirtyPrefixes is never called from here.
   */
  @Override
  public void process(SettingsGear gear)
  {


    UpgLogger logger = gear.getLogger();

    if (!gear.isFirstExecution()) {
      logger.info(lang.entxt("SKIP", this.getClass().getName()));
      this.nextLink(gear);
      return;
    }

    logger.debug(this.getClass().getName());

    parser = gear.getConfigFileParser();

    // A missing parser means the user config file could not be read, so validation stops with a
    // ConfigurationError instead of failing later on a null parser.
    if (parser == null) {
      logger.error(lang.entxt("UCF_INV_FILE", gear.getUserConfigFile()), lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
      throw new ConfigurationError(lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
    }

    logger.info(lang.entxt("UCF_DEFINITION", String.join(Constants.NEW_LINE, parser.toString())));

    if (gear.isDebug()) {
      StdUtil.println(parser.toString());
    }

    // Checks
    duplicatePrefixes(logger, gear);
    // Must run after duplicatePrefixes, because that call fills the prefixes list; before it the
    // list is empty and no PDB checks would run.
    List<String> prefixesWithPDBs = prefixes.stream()
        .filter(prefix -> null != parser.getPropertyValue(prefix, ConfigParameters.pdbs.getName())).collect(Collectors.toList());
    List<ConfigParameter> nestedParams = gear.getAllParams().stream()
        .filter(ConfigParameter::isNested).collect(Collectors.toList());
    nestedAndNonNestedFormatSamePrefix(nestedParams, prefixesWithPDBs, logger);
    // Receives every prefix, not only those with pdbs, so each source home and sid pair is checked
    // across the whole file.
    uniqueSources(prefixes, logger);

    // Reached only when every check passed; any failure throws before the prefixes are handed on.
    gear.setDirtyPrefixes(prefixes);
    this.nextLink(gear);

  }

  /**
   * duplicatePrefixes
   * Check the prefix in user-config.cfg
   * Valid prefix structure (prefix.sid = value):
   * ^.*\..*$
   * where
   * - The first one is the name of prefix, anything can be there but the one of the global scope
   * - After the dot, can be only one parameter. For the moment, we only validate if there is sid,
   *   but it should be updated to support more parameters form the global scope
   * Invalid prefix structure:
   * - sid = value
   * - whatever2534 = value
   *
   * @param logger
   * @param gear
   */
  private void duplicatePrefixes(UpgLogger logger, SettingsGear gear)
  {
    // Every key must have the form prefix.param; a key with no dot, such as "sid", stops
    // validation with UCF_NO_PREFIX.
    Enumeration<?> properties = parser.getProperties().propertyNames();
    boolean foundSid = false;
    while (properties.hasMoreElements()) {
      // The first group is greedy, so the split happens at the last dot: "db1.pdb1.metadata" gives
      // prefix "db1.pdb1" and param "metadata".
      Pattern prefixPattern = Pattern.compile("^(.*)\\.(.*)$");
      Matcher prefixMatcher = prefixPattern.matcher(((String) properties.nextElement()).trim());
      if (!prefixMatcher.matches()) {
        throw new ConfigurationError(lang.txt("UCF_NO_PREFIX", gear.getUserConfigFile()));
      }

      String prefix = prefixMatcher.group(1), param = prefixMatcher.group(2);

      // If prefix is global, skip
      if (!prefix.equalsIgnoreCase("global") && param.equalsIgnoreCase(ConfigParameters.sid.getName())) {
        // The contains check is case sensitive, so "DB1.sid" and "db1.sid" count as two different
        // prefixes.
        if (prefixes.contains(prefix)) {
          logger.error(lang.entxt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()), lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
          throw new ConfigurationError(lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
        }
        foundSid = true;
        prefixes.add(prefix);
      }
    }

    // The file needs at least one non-global prefix with a sid entry; a file holding only global
    // keys is rejected.
    if (!foundSid) {
      throw new ConfigurationError(lang.txt("UCF_NO_SID", gear.getUserConfigFile()));
    }
  }

  /**
   * nestedAndNonNestedFormatSamePrefix
   * Metadata, datapatch and timezone can have different definition types.
   * Each one is called nested format and you can define them for the CDB and
   * for the PDBs as well.
   * <p>
   * Valid nested format sample:
   * <p>
   * prefix.sid = value
   * prefix.metadata = value
   * prefix.datapatch = value
   * prefix.pdbs = PDB1, PDB2
   * prefix.pdb1.metadata = value
   * prefix.pdb2.datapatch = value
   * <p>
   * Invalid nested format:
   * <p>
   * prefix.sid = value
   * prefix.metadata = value
   * prefix.datapatch = value
   * prefix.pdbs = PDB1, PDB2
   * prefix.pdb2.metadata = value
   * (Here we have defined prefix.metadata, but also we have
   * prefix.pdb2.metadata, and that is conflicting)
   *
   * @param nestedParams
   * @param prefixesWithPDBs
   * @param logger
   */
  private void nestedAndNonNestedFormatSamePrefix(List<ConfigParameter> nestedParams,
      List<String> prefixesWithPDBs, UpgLogger logger)
  {

    for (String prefix : prefixesWithPDBs) {
      // The pdbs value is lowercased, trimmed and split on commas with any surrounding spaces, so
      // "PDB1, PDB2" gives "pdb1" and "pdb2", and each name becomes part of the key passed to
      // getName(container).
      String[] containers = parser.getPropertyValue(prefix, ConfigParameters.pdbs.getName()).toLowerCase(Locale.ENGLISH).trim().split("\\s*,\\s*");

      for (String container : containers) {
        for (ConfigParameter cParameter : nestedParams) {
          String key1 = prefix + "." + cParameter.getName(),
              key2 = prefix + "." + cParameter.getName(container);

          boolean key1Found = parser.containsKey(key1),
              key2Found = parser.containsKey(key2);

          // A parameter may be set for the whole prefix or per container, never both; finding both
          // forms stops validation with UCF_M2.
          if (key1Found && key2Found) {
            logger.error(lang.entxt("UCF_M2", key1, key2), lang.txt("UCF_M2", key1, key2));
            throw new ConfigurationError(lang.txt("UCF_M2", key1, key2));
          }
        }
      }
    }
  }

  /**
   * uniqueSources
   * Each source should be unique. Here we check the value of source,
   * and the sid. As two different sources can have the same ORACLE_SID,
   * we need to check the following combinations
   * ${ORACLE_BASE_HOME}ORACLE_SID
   *
   * @param prefixesWithPDBs
   * @param logger
   */
  private void uniqueSources(List<String> prefixesWithPDBs, UpgLogger logger)
  {

    Set<String> entries = new HashSet<>();

    for (String prefix : prefixesWithPDBs) {
      String sourceHome = parser.getPropertyValue(prefix, ConfigParameters.sourceHome.getName()),
          sid = parser.getPropertyValue(prefix, ConfigParameters.sid.getName()),
          entry = sourceHome + sid;

      if (entries.contains(entry)) {
        logger.error(lang.entxt("UCF_M3", sid, sourceHome), lang.txt("UCF_M3", sid, sourceHome));
        throw new ConfigurationError(lang.txt("UCF_M3", sid, sourceHome));
      }
      entries.add(entry);
    }

  }

}
