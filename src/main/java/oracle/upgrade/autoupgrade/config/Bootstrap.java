/*
 * Builds the startup SettingsGear by running a fixed list of CLILink steps as a chain. Each link
 * is wired to the one after it and only the first is called, so the list order is the order in
 * which the links can act on the one shared gear. A BootStopRequest passes through untouched; any
 * other exception is logged as a warning through the gear's logger and rethrown. After a normal
 * run, and outside zip mode, the finished gear is written to the debug log before it is returned.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.links.AutoUpgradeLocker;
import oracle.upgrade.autoupgrade.config.links.CLIOptionsParser;
import oracle.upgrade.autoupgrade.config.links.ContextFinder;
import oracle.upgrade.autoupgrade.config.links.DBLinkResolver;
import oracle.upgrade.autoupgrade.config.links.FollowerRemap;
import oracle.upgrade.autoupgrade.config.links.GlobalConstants;
import oracle.upgrade.autoupgrade.config.links.GlobalParametersValidator;
import oracle.upgrade.autoupgrade.config.links.InclusionListResolver;
import oracle.upgrade.autoupgrade.config.links.InternalSettingsParser;
import oracle.upgrade.autoupgrade.config.links.JavaVersionValidation;
import oracle.upgrade.autoupgrade.config.links.JobRulesValidator;
import oracle.upgrade.autoupgrade.config.links.LoadJobTemplates;
import oracle.upgrade.autoupgrade.config.links.LoadKeyStore;
import oracle.upgrade.autoupgrade.config.links.LoadPassword;
import oracle.upgrade.autoupgrade.config.links.LoggerMaker;
import oracle.upgrade.autoupgrade.config.links.LoginFileCreator;
import oracle.upgrade.autoupgrade.config.links.OracleBaseEvaluator;
import oracle.upgrade.autoupgrade.config.links.ParameterFileValidator;
import oracle.upgrade.autoupgrade.config.links.PreCreateConfig;
import oracle.upgrade.autoupgrade.config.links.PrefixesCalculator;
import oracle.upgrade.autoupgrade.config.links.SettingsMaker;
import oracle.upgrade.autoupgrade.config.links.SourceTargetEvaluation;
import oracle.upgrade.autoupgrade.config.links.StandbyListResolver;
import oracle.upgrade.autoupgrade.config.links.UserConfigAssembler;
import oracle.commonx.config.links.UserConfigCrafter;
import oracle.upgrade.autoupgrade.config.links.UserConfigGlobalValidator;
import oracle.upgrade.autoupgrade.config.links.UserConfigRuleValidator;
import oracle.upgrade.autoupgrade.config.links.VersionMatcher;
import oracle.commonx.config.links.ZipMaker;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

public final class Bootstrap {

    /**
     * Raw arguments go to CLIOptionsParser and LoggerMaker. jobsTable is the caller's shared map
     * and goes to ContextFinder.
     */
    private final String[] args;
    private final Map<Integer, Job> jobsTable;

    public Bootstrap(String[] args, Map<Integer, Job> jobsTable) {
        this.args = args;
        this.jobsTable = jobsTable;
    }

    public SettingsGear processCLIParams() {

        final SettingsGear gear = new SettingsGear();

        // Order is significant: because each link is wired to the one that follows it, a link can
        // depend only on what earlier links stored in the gear. CLIOptionsParser comes first, and
        // JobRulesValidator is last.
        final List<CLILink> links = Arrays.asList(
                new CLIOptionsParser(args),
                new PreCreateConfig(),
                new GlobalConstants(),
                new ZipMaker(),
                new AutoUpgradeLocker(),
                new LoggerMaker(args),
                new JavaVersionValidation(),
                new ContextFinder(jobsTable),
                new VersionMatcher(),
                new InternalSettingsParser(),
                new LoginFileCreator(),
                new UserConfigGlobalValidator(),
                new PrefixesCalculator(),
                new OracleBaseEvaluator(),
                new DBLinkResolver(),
                new SourceTargetEvaluation(),
                new InclusionListResolver(),
                new UserConfigAssembler(),
                new GlobalParametersValidator(),
                new StandbyListResolver(),
                new FollowerRemap(),
                new UserConfigCrafter(),
                new ParameterFileValidator(),
                new UserConfigRuleValidator(),
                new SettingsMaker(),
                new LoadJobTemplates(),
                new LoadKeyStore(),
                new LoadPassword(),
                new JobRulesValidator()
        );

        // The bound stops at size - 1, so the final link gets no successor: 29 links need 28
        // setNextLink calls.
        for (int i = 0; i < links.size() - 1; i++) {
            links.get(i).setNextLink(links.get(i + 1));
        }

        try {
            // Only the first link is called here; the rest run through the wiring above.
            links.get(0).process(gear);
        } catch (BootStopRequest e) {
            throw e;
        } catch (Exception e) {
            // Other failures are logged as a warning with their stack trace and then rethrown, so
            // the caller still sees the original exception.
            gear.getLogger().warn(e.getMessage(), e);
            throw e;
        }

        // Zip runs skip the debug dump of the gear.
        if (!gear.isZip()) {
            final UpgLogger logger = gear.getLogger();
            logger.debug(gear.toString());
        }

        return gear;
    }

}
