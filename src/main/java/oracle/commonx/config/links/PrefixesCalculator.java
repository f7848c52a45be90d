/*
 * Chain link that, on the first execution only, picks the configuration prefixes that belong to
 * this host and creates one fresh builder per kept prefix. It reads the prefixes that
 * UserConfigGlobalValidator stored as dirty prefixes on the gear and looks up each prefix's node
 * value through the config file parser. A prefix is kept when its node value is "localhost" or
 * equals the canonical, plain or OS hostname. Kept prefixes get their node value set to the
 * canonical hostname. The builder map and hostname are then stored on the gear for later links,
 * and every path ends by passing the gear to the next link.
 */
package oracle.commonx.config.links;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.HWUtils;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.ConfigBuilder;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;

public class PrefixesCalculator<BUILDER extends ConfigBuilder<?>, GEAR extends CommonGear<?, ?, BUILDER, ?>>
    extends CLILink<GEAR> {
  private final Language lang = Language.getInstance();
  /**
   * Called once per kept prefix, so each prefix gets its own new builder instance.
   */
  private final Supplier<BUILDER> builderSupplier;
  /**
   * Set in process before findCurrentHostnameDatabases runs, which depends on it, as it does on
   * the logger field.
   */
  private ConfigParameter nodeParam;
  private UpgLogger logger = null;

  public PrefixesCalculator(Supplier<BUILDER> builderSupplier) {
    this.builderSupplier = builderSupplier;
  }

  @Override
  public void process(GEAR gear) {
    this.logger = gear.getLogger();

    if (!gear.isFirstExecution()) {
      logger.info(lang.entxt("SKIP", this.getClass().getName()));
      nextLink(gear);
      return;
    }

    logger.debug(this.getClass().getName());
    nodeParam = gear.getNodeConfigParam();
    String canonicalHostname = HWUtils.findCanonicalHostname(logger);
    String hostname = HWUtils.findHostname(logger);
    String osHostname = HWUtils.osHostname(logger);
    List<String> hostnameCandidates = Arrays.asList(canonicalHostname, hostname, osHostname);
    FileParser parser = gear.getConfigFileParser();

    List<String> allPrefixes = gear.getDirtyPrefixes();

    // consider HOSTNAME in cfg values
    List<String> nodePrefixes = findCurrentHostnameDatabases(allPrefixes, parser, hostnameCandidates);

    logger.info(" all prefixes: " + String.join(" ", allPrefixes));
    logger.info(" hostname: " + hostname);
    // No local prefix is an error unless password-loading mode is on; in that mode an empty
    // builder map is stored.
    if(nodePrefixes.isEmpty() && !gear.isLoadPassword()){
      logger.errorBoth("UCF_NO_DATABASES", nodeParam.getName(), gear.getUserConfigFile());
      throw new ConfigurationError(lang.txt("UCF_NO_DATABASES", nodeParam.getName(), gear.getUserConfigFile()));
    }
    logger.info(" all prefixes: " + String.join(" ", allPrefixes));
    logger.info("node prefixes: " + String.join(" ", nodePrefixes));

    // one builder per local prefix
    Map<String, BUILDER> builderMap = new HashMap<>();
    // The node value is overwritten with the canonical hostname and marked processed, so an entry
    // written as "localhost" or as the short hostname ends up holding the canonical name.
    for (String prefix : nodePrefixes) {
      builderMap.put(prefix, builderSupplier.get());
      // since we only care about local prefixes set here cNode
      nodeParam.setValue(prefix, canonicalHostname, logger).setProcessed();
    }

    gear.setBuilderMap(builderMap);
    gear.setHostname(canonicalHostname);
    nextLink(gear);
  }

  private List<String> findCurrentHostnameDatabases(List<String> allPrefixes, FileParser parser,
      List<String> hostnames) {
    // we can handle just nodePrefixes
    List<String> nodePrefixes = new ArrayList<>();
    for (String prefix : allPrefixes) {
      String localKey = nodeParam.getLocalKey(prefix);
      // "localhost" is the default passed for a missing key, so an absent node setting keeps the
      // prefix.
      String cNode = parser.getOrDefault(localKey, "localhost");
      String sid = parser.getPropertyValue(prefix, CommonConfigParameters.sid.getName());
      if (cNode == null) {
        logger.infoBoth("CONFIG_EXCLUDE_JOB", sid, "cNode");
        continue;
      }
      // Matching uses equals and List.contains, so it is exact and case-sensitive: a value "HOST1"
      // is not kept on a host named "host1".
      if (cNode.equals("localhost")) {
        nodePrefixes.add(prefix);
        continue;
      }

      if (hostnames.contains(cNode)) {
        nodePrefixes.add(prefix);
        continue;
      }
      logger.infoBoth("CONFIG_EXCLUDE_JOB", sid, cNode);
    }
    return nodePrefixes;
  }
}
