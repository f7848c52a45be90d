/*
 * Parses AutoUpgrade command-line arguments as one link in a chain of settings processors. The
 * base parser runs first, then process reads the follower flag and the preupgrade value from the
 * CommandLine held on the gear and passes control on with nextLink. A preupgrade value turns
 * console mode off unless the console option was given. createSampleConfigFile and showHelp
 * override base-parser hooks and write localized text through StdUtil.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Map;

import oracle.commons.config.CliOption;
import oracle.commonx.config.links.CLIOptionsParser;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.config.UpgradeCLIParamsVerifier;
import oracle.upgrade.autoupgrade.config.UpgradeCliOption;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.utils.ux.UpgradeConfigFileMaker;

import org.apache.commons.cli.CommandLine;

/**
 * Option parser for AutoUpgrade CLI.
 */
public final class UpgradeOptionsParser extends CLIOptionsParser<UpgradeSettingsGear> {
   private final Language lang;

   public UpgradeOptionsParser(String[] args) {
      // Supplies UpgradeCLIParamsVerifier's constructor to the base parser as a factory.
      super(args, UpgradeCLIParamsVerifier::new);
      this.lang = Language.getInstance();
   }

   /**
    * Reads the follower and preupgrade options from the command line and copies them into the settings object.
    *
    * @param gear The object to realize.
    */
   @Override
   public void process(UpgradeSettingsGear gear){
      // The base processing runs before the gear's options list is read below.
      super.process(gear);

      CommandLine cli = gear.getOptionsList();
      boolean follower = cli.hasOption(UpgradeCliOption.FOLLOWER.val());
      String preupgrade = null;
      if (cli.hasOption(UpgradeCliOption.PREUPGRADE.val())) {
         preupgrade = cli.getOptionValue(UpgradeCliOption.PREUPGRADE.val());
         // Console is switched off only when a preupgrade value exists and console was not given
         // on the command line, so an explicit console option always wins.
         if (preupgrade != null && !cli.hasOption(CliOption.CONSOLE.val()))
            gear.setConsole(false);
      }
      gear.follower(follower);
      // Stays null when the option is absent, and PostFixUpsResolver treats a null preupgrade as
      // no preupgrade file.
      gear.setPreupgrade(preupgrade);

      nextLink(gear);
   }

   @Override
   protected String createSampleConfigFile(String[] taskOptions, Map<String, String> buildInfo, CommandLine commandLine) {
      String pathCFG = UpgradeConfigFileMaker.createConfigFile(taskOptions, buildInfo, commandLine);
      // The file is created first, so the printed message carries the path that is also returned.
      StdUtil.println(lang.txt("OP_FILE_CREATED", pathCFG));
      return pathCFG;
   }

   @Override
   protected void showHelp(){
      StdUtil.errPrintln(lang.txt( "AU_HELP_TEXT"));
   }
}
