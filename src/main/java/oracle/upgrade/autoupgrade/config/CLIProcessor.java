package oracle.upgrade.autoupgrade.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.links.AutoUpgradeLocker;
import oracle.upgrade.autoupgrade.config.links.CLIOptionsParser;
import oracle.upgrade.autoupgrade.config.links.ContextFinder;
import oracle.upgrade.autoupgrade.config.links.GlobalConstants;
import oracle.upgrade.autoupgrade.config.links.InternalSettingsParser;
import oracle.upgrade.autoupgrade.config.links.LoggerMaker;
import oracle.upgrade.autoupgrade.config.links.SettingsMaker;
import oracle.upgrade.autoupgrade.config.links.UpgradeConfigMaker;
import oracle.upgrade.autoupgrade.config.links.UserConfigFileParser;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * The CLIProcessor creates a chain of links that will parse the CLI
 * parameters and will update the SettingsGear with the values.
 *
 */
public final class CLIProcessor {

    private final String[] args;
    private final Map<Integer, Job> jobsTable;

    public CLIProcessor(String[] args, Map<Integer, Job> jobsTable) {
        this.args = args;
        this.jobsTable = jobsTable;
    }

    /**
     * Build the chain of links that will parse the CLI parameters.
     *
     * @return SettingsGear The object used for sharing settings
     */
    public SettingsGear processCLIParams() {
        SettingsGear gear = new SettingsGear();
        // The list order is the execution order. Options are parsed first, and the logger exists
        // before ContextFinder and every later link runs.
        List<CLILink> links = Arrays.asList(
                new CLIOptionsParser(args),
                new GlobalConstants(),
                new AutoUpgradeLocker(),
                new LoggerMaker(),
                new ContextFinder(jobsTable),
                new UserConfigFileParser(),
                new InternalSettingsParser(),
                new UpgradeConfigMaker(),
                new SettingsMaker()
        );
        // Each link points at the one after it, and the last link gets no successor, so the chain
        // ends after SettingsMaker.
        for (int i = 0; i < links.size() - 1; i++) {
            links.get(i).setNextLink(links.get(i + 1));
        }
        // Only the first link is started here; the rest run only while each link keeps passing the
        // gear on.
        links.get(0).process(gear);
        // The settings are dumped to the debug log only if no link stopped the chain.
        if (!gear.isStopExecution()) {
            UpgLogger logger = gear.getLogger();
            logger.debug(gear.toString());
        }
        return gear;
    }
}
