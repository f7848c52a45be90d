/*
 * Extends the shared command-line verifier with two upgrade options: preupgrade, which takes an
 * argument, and follower, a flag. The base constructor runs first with UpgradeStrictParser as the
 * parser factory, and both options are then added to the inherited options set.
 */
package oracle.upgrade.autoupgrade.config;

import oracle.commonx.config.CLIParamsVerifier;
import oracle.commonx.lang.Language;

import org.apache.commons.cli.Option;

public final class UpgradeCLIParamsVerifier extends CLIParamsVerifier {
  final Language lang = Language.getInstance();

  public UpgradeCLIParamsVerifier(String[] args) {
    super(args, UpgradeStrictParser::new);
    final Option preupgrade =
        Option.builder(UpgradeCliOption.PREUPGRADE.val())
            .argName(UpgradeCliOption.PREUPGRADE.val())
            .desc(lang.txt("OP_PREUPGRADE"))
            .required(false)
            .hasArg(true)
            .build();
    // follower takes no value; its presence alone is the setting.
    final Option follower =
        Option.builder(UpgradeCliOption.FOLLOWER.val())
            .argName(UpgradeCliOption.FOLLOWER.val())
            .required(false)
            .hasArg(false)
            .desc(lang.txt("FOLLOWER"))
            .build();
    this.options.addOption(preupgrade);
    this.options.addOption(follower);
  }
}
