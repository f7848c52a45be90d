package oracle.upgrade.autoupgrade.config.crafter;

import java.util.List;

import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Contract for setting crafters: craft fills a builder from one configuration ID, then isValid and
 * errors report on the target environment settings that were crafted.
 */
public interface Crafteable {
  /**
   * Craft setting from a config properties, and a definition
   * 
   * @param cfgId
   *          - a valid configuration ID
   * @param ucb
   *          - the object to update/craft
   * @param ug
   *          - configuration/definition object
   */
  void craft(String cfgId, UpgradeConfigBuilder ucb, UpgradeSettingsGear ug);

  /**
   * Validate target environment settings
   * 
   * @return true if setting is valid
   */
  boolean isValid();

  /**
   * Obtain details about what's invalid in target environment setup
   * 
   * @return list of errors
   */
  List<String> errors();
}
