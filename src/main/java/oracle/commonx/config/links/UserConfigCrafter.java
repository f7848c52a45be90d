/*
 * Chain link that, on the first execution, builds one config from each builder in the gear's
 * builder map, which PrefixesCalculator fills, and stores the prefix-to-config map back on the
 * gear. Later executions skip straight to the next link.
 */
package oracle.commonx.config.links;

import java.util.HashMap;
import java.util.Map;

import oracle.commons.config.CommonGear;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.ConfigBuilder;

public class UserConfigCrafter<CONFIG extends CommonConfig, BUILDER extends ConfigBuilder<CONFIG>, GEAR extends CommonGear<?, CONFIG, BUILDER, ?>>
    extends CLILink<GEAR> {

  private final Language lang = Language.getInstance();

  @Override
  public void process(GEAR gear) {
    UpgLogger logger = gear.getLogger();
    if (!gear.isFirstExecution()) {
      logger.info(lang.entxt("SKIPPING_LINK", this.getClass().getName()));
      nextLink(gear);
      return;
    }

    logger.debug(this.getClass().getName());

    // Configs are keyed by prefix, so two prefixes with the same database name still keep separate
    // entries.
    Map<String, CONFIG> configs = new HashMap<>();

    Map<String, BUILDER> builderMap = gear.getBuilderMap();
    // An empty builder map, possible in password-loading mode, gives an empty config map.
    for (Map.Entry<String, BUILDER> e : builderMap.entrySet()) {
      // unique for prefix
      String prefix = e.getKey();
      BUILDER builder = e.getValue();
      CONFIG config = builder.build();
      logger.debug(config.getDbName() + " was successfully created");
      configs.put(prefix, config);
      logger.info(lang.entxt("UCM_8", config.getDbName(), config));
      logger.info(lang.entxt("UCM_5", prefix), lang.txt("UCM_5", prefix));
    }

    // save it to the gear
    gear.setUserConfigs(configs);

    nextLink(gear);
  }

}
