/*
 * Entry point of the upgrade utility, which hands off to the patch utility when the first argument
 * is -patch. Otherwise main registers the upgrade options and lets CommonBoot build an instance,
 * whose super constructor runs the boot links from getLinks in list order to parse the arguments
 * and the config and to make the settings. createCore then wires the console to the static command
 * queue and jobs table. AutoUpgradeOptions hands the same two objects to the upgrade job monitor,
 * so commands and job state are shared among them.
 */
package oracle.upgrade.autoupgrade.boot;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.CommonBoot;
import oracle.commons.boot.CommonMain;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.links.CommonLocker;
import oracle.commonx.config.links.JavaVersionValidation;
import oracle.commonx.config.links.LoadKeyStore;
import oracle.commonx.config.links.LoadPassword;
import oracle.commonx.config.links.PreCreateConfigValues;
import oracle.commonx.config.links.PrefixesCalculator;
import oracle.commonx.config.links.SettingsMaker;
import oracle.commonx.config.links.SystemEnvValidation;
import oracle.commonx.config.links.UserConfigCrafter;
import oracle.commonx.config.links.UserConfigGlobalValidator;
import oracle.commonx.config.links.VersionMatcher;
import oracle.commonx.config.links.WindowsAdminValidation;
import oracle.commonx.config.links.ZipMaker;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.patch.boot.AutoPatchMain;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.links.ContextFinder;
import oracle.upgrade.autoupgrade.config.links.DBLinkResolver;
import oracle.upgrade.autoupgrade.config.links.FollowerRemap;
import oracle.upgrade.autoupgrade.config.links.GlobalConstants;
import oracle.upgrade.autoupgrade.config.links.InclusionListResolver;
import oracle.upgrade.autoupgrade.config.links.LoadJobTemplates;
import oracle.upgrade.autoupgrade.config.links.LoadWinCredential;
import oracle.upgrade.autoupgrade.config.links.LoggerMaker;
import oracle.upgrade.autoupgrade.config.links.LoginFileCreator;
import oracle.upgrade.autoupgrade.config.links.OracleBaseEvaluator;
import oracle.upgrade.autoupgrade.config.links.ParameterFileValidator;
import oracle.upgrade.autoupgrade.config.links.PreCreateConfigPreUpgrade;
import oracle.upgrade.autoupgrade.config.links.SourceTargetEvaluation;
import oracle.upgrade.autoupgrade.config.links.StandbyListResolver;
import oracle.upgrade.autoupgrade.config.links.UpgradeGlobalParametersValidator;
import oracle.upgrade.autoupgrade.config.links.UpgradeJobRulesValidator;
import oracle.upgrade.autoupgrade.config.links.UpgradeOptionsParser;
import oracle.upgrade.autoupgrade.config.links.UpgradeSettingsParser;
import oracle.upgrade.autoupgrade.config.links.UserConfigAssembler;
import oracle.upgrade.autoupgrade.config.links.UserConfigRuleValidator;
import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipPFiles;
import oracle.upgrade.autoupgrade.config.links.ziplinks.datapatch.UpgradeZipDatapatch;
import oracle.upgrade.autoupgrade.console.Core;
import oracle.upgrade.autoupgrade.console.gears.UpgradeCommandController;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * The start of the upgrade utility.
 */
public final class AutoUpgradeMain extends CommonMain<UpgradeJob, UpgradeSettings, UpgradeSettingsGear> {

    /**
     * Shared by the whole upgrade utility. Static, because the boot chain built in the super
     * constructor already needs them.
     */
    public static final BlockingQueue<String> cmdQueue = new ArrayBlockingQueue<>(1024);
    /**
     * A concurrent map, so the console core, the context finder link and the job monitor, which
     * all receive it, can read and update it from several threads without extra locking.
     */
    public static final Map<Integer, UpgradeJob> jobsTable = new ConcurrentHashMap<>();

    /**
     * Plain HashMaps, so callers on several threads must synchronize access themselves.
     */
    public static final Map<Integer, TaskState> restoreQueue = new HashMap<>();
    public static final Map<Integer, TaskState> abortQueue = new HashMap<>();

    /**
     * Private: the only instance comes from the supplier that main passes to
     * CommonBoot.startUtility.
     */
    private AutoUpgradeMain(final String[] args) {
        super(new UpgradeSettingsGear(), args);
        // The jobs of the run, counted and listed from the settings the boot chain made.
        this.jobsReporter = JobsReporter.getReporter();
    }

    /**
     * Starts the upgrade utility, or the patch utility when the first argument is -patch.
     */
    public static void main(final String[] args) {
        // The length check keeps an empty argument list from being indexed past its end; the flag
        // must come first and match exactly, case included.
        if (args.length > 0 && args[0].equals("-patch")) {
            // The flag is dropped before handing over, e.g. -patch -config p.cfg reaches the patch
            // utility as -config p.cfg.
            AutoPatchMain.main(Arrays.copyOfRange(args, 1, args.length));
            // Without this return, the upgrade boot would also run once the patch utility's main
            // returns.
            return;
        }
        // Registered as a constructor reference, so the options object is made when the framework
        // asks for it, not here.
        BootSettings.setOptions(AutoUpgradeOptions::new);
        // A supplier rather than an instance, so construction, and with it the boot chain in the
        // super constructor, runs inside startUtility.
        final ExitCode exitCode = CommonBoot.startUtility(() -> new AutoUpgradeMain(args));
        // The process exit status is the numeric value of the ExitCode the boot returned.
        System.exit(exitCode.getVal());
    }

    @Override
    public Core<UpgradeSettings, UpgradeSysParameter> createCore(final UpgLogger logger) {
        // Each call makes a new core over the shared cmdQueue and jobsTable; the controller
        // factory gets the console-busy value from the core and adds the logger and the utility's
        // settings.
        return new Core<>(settings, logger, cmdQueue, jobsTable,
                consoleBusy -> new UpgradeCommandController(consoleBusy, logger, settings));
    }

    /**
     * The boot links in the order they run.
     */
    @Override
    protected List<CLILink<UpgradeSettingsGear>> getLinks() {
        // Argument parsing comes first, so later links see the parsed options. The keystore and
        // password loaders run twice: with true before SettingsMaker builds the settings, and with
        // false after it. The job rules validator runs last. Arrays.asList gives a fixed-size
        // list, so links cannot be added to or removed from the result.
        return Arrays.asList(
                new UpgradeOptionsParser(args),
                new PreCreateConfigValues<>(),
                new PreCreateConfigPreUpgrade(),
                new GlobalConstants<>(),
                new ZipMaker<>(new ZipPFiles(), new UpgradeZipDatapatch()),
                new CommonLocker<>(),
                new LoggerMaker<>(args),
                new JavaVersionValidation<>(),
                new SystemEnvValidation<>(),
                new WindowsAdminValidation<>(),
                new ContextFinder(jobsTable),
                new VersionMatcher<>(),
                new UpgradeSettingsParser(),
                new LoginFileCreator(),
                new UserConfigGlobalValidator<>(UpgradeConfigParameters.pdbs),
                new LoadWinCredential(),
                new PrefixesCalculator<>(UpgradeConfigBuilder::new),
                new OracleBaseEvaluator(),
                new LoadKeyStore<>(true),
                new LoadPassword<>(true),
                new DBLinkResolver(),
                new SourceTargetEvaluation(),
                new InclusionListResolver(),
                new UserConfigAssembler(),
                new UpgradeGlobalParametersValidator(),
                new StandbyListResolver(),
                new FollowerRemap(),
                new UserConfigCrafter<>(),
                new ParameterFileValidator(),
                new UserConfigRuleValidator(),
                new SettingsMaker<>(new UpgradeSettings.Builder(), UpgradeSettings::getInstance),
                new LoadJobTemplates(),
                new LoadKeyStore<>(false),
                new LoadPassword<>(false),
                new UpgradeJobRulesValidator());
    }
}
