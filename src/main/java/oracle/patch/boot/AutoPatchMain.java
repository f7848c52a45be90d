/*
 * Boots the patch utility. main registers the patch options with the boot settings, lets the
 * common boot build and run an AutoPatchMain, and exits with the resulting code. The constructor
 * hands the settings gear and the arguments to the common main and takes the shared jobs reporter.
 * The static command queue, jobs table and restore queue are the state that the core, the reporter
 * and the deploy monitor made in AutoPatchOptions all work on. getLinks gives the boot links as
 * one ordered list.
 */
package oracle.patch.boot;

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
import oracle.commonx.config.links.InternalSettingsParser;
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
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.PatchSettings;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.config.links.links.ConfigDBValidations;
import oracle.patch.config.links.links.NoConfigSupport;
import oracle.patch.config.links.links.PatchConfigAssembler;
import oracle.patch.config.links.links.PatchOptionsParser;
import oracle.patch.console.PatchCommandController;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.patch.pojo.PatchSysParameter;
import oracle.upgrade.autoupgrade.config.links.GlobalConstants;
import oracle.upgrade.autoupgrade.config.links.LoggerMaker;
import oracle.upgrade.autoupgrade.console.Core;

/**
 * The start of the patch utility: the jar's main class hands it the command line when its first
 * argument is -patch.
 */
public final class AutoPatchMain extends CommonMain<PatchJob, PatchSettings, PatchSettingsGear> {

    /**
     * Shared by the whole patch utility, as the upgrade utility shares its own.
     */
    public static final BlockingQueue<String> cmdQueue = new ArrayBlockingQueue<>(1024);
    /**
     * A concurrent map, unlike the two maps below, which are plain HashMaps; the same instance is
     * handed to the core, the reporter and the deploy monitor.
     */
    public static final Map<Integer, PatchJob> jobsTable = new ConcurrentHashMap<>();
    /**
     * Handed to the jobs reporter as its restore queue.
     */
    public static final Map<Integer, TaskState> restoreQueue = new HashMap<>();
    public static final Map<Integer, TaskState> abortQueue = new HashMap<>();

    /**
     * Made on first use by getReporter and read or written only inside that synchronized method.
     */
    private static JobsReporter<PatchStage, PatchContext, PatchJob> reporter = null;

    private AutoPatchMain(final String[] args) {
        super(new PatchSettingsGear(), args);
        // Takes the single shared reporter; every later call of getReporter, such as the deploy
        // monitor's, returns this same object.
        this.jobsReporter = getReporter();
    }

    public static void main(final String[] args) {
        // Set before startUtility, which gets a supplier, so the main object is built inside the
        // boot with these options already in place.
        BootSettings.setOptions(AutoPatchOptions::new);
        final ExitCode exitCode = CommonBoot.startUtility(() -> new AutoPatchMain(args));
        // System.exit ends the JVM with the code's numeric value, even while daemon threads are
        // still running.
        System.exit(exitCode.getVal());
    }

    /**
     * @return the reporter of the jobs table (its jobs go from SETUP to COMPLETED), made at the
     * first call, once the settings are made
     */
    public static synchronized JobsReporter<PatchStage, PatchContext, PatchJob> getReporter() {
        // The null check and the assignment run under the class lock, so first calls from several
        // threads still make only one reporter. The reporter keeps the PatchSettings instance
        // current at that first call.
        if (reporter == null) {
            reporter = new JobsReporter<>(PatchSettings.getInstance(), jobsTable, restoreQueue, PatchStage.SETUP,
                    PatchStage.COMPLETED, null);
        }
        return reporter;
    }

    @Override
    public Core<PatchSettings, PatchSysParameter> createCore(final UpgLogger logger) {
        // Each call makes a new core over the shared command queue and jobs table. The lambda
        // builds the command controller from the console-busy value the core passes in.
        return new Core<>(settings, logger, cmdQueue, jobsTable,
                consoleBusy -> new PatchCommandController(consoleBusy, logger, settings));
    }

    /**
     * The boot links in the order they run.
     */
    @Override
    protected List<CLILink<PatchSettingsGear>> getLinks() {
        // LoadKeyStore and LoadPassword each appear twice: with true before PatchConfigAssembler,
        // and with false after SettingsMaker has made the settings. PrefixesCalculator gets the
        // PatchConfigBuilder constructor, so it can make a fresh builder for each prefix. ZipMaker
        // is given an empty zip link for both of its arguments.
        return Arrays.asList(
                new PatchOptionsParser(args),
                new PreCreateConfigValues<>(),
                new NoConfigSupport(),
                new GlobalConstants<>(),
                new ZipMaker<>(ZipMaker.getEmptyZipLink(), ZipMaker.getEmptyZipLink()),
                new CommonLocker<>(),
                new LoggerMaker<>(args),
                new JavaVersionValidation<>(),
                new SystemEnvValidation<>(),
                new WindowsAdminValidation<>(),
                new VersionMatcher<>(),
                new InternalSettingsParser<PatchSysParameter, PatchSettingsGear>() {
                    @Override
                    protected void customParameterValidation(final PatchSettingsGear gear, final UpgLogger logger) {
                        // the patch parameters need no check beyond being there
                    }
                },
                new UserConfigGlobalValidator<>(null),
                new PrefixesCalculator<>(PatchConfigBuilder::new),
                new LoadKeyStore<>(true),
                new LoadPassword<>(true),
                new PatchConfigAssembler(),
                new UserConfigCrafter<>(),
                new ConfigDBValidations(),
                new SettingsMaker<>(new PatchSettings.Builder(), PatchSettings::getInstance),
                new LoadKeyStore<>(false),
                new LoadPassword<>(false));
    }
}
