/*
 * Holds the upgrade-only CLI option names as static CliOption constants. values() asks
 * Utilities.getStaticFields for this class's CliOption fields.
 */
package oracle.upgrade.autoupgrade.config;

import oracle.commons.config.CliOption;
import oracle.commons.helpers.Utilities;

public class UpgradeCliOption extends CliOption {

  public static final CliOption FOLLOWER = new CliOption("follower");
  public static final CliOption PREUPGRADE = new CliOption("preupgrade");

  /**
   * Always throws, so the class is never instantiated and serves only through its static members.
   */
  private UpgradeCliOption() {
    super("");
    throw new IllegalStateException();
  }

  public static CliOption[] values() {
    return Utilities.getStaticFields(UpgradeCliOption.class, CliOption.class, CliOption[]::new);
  }
}
