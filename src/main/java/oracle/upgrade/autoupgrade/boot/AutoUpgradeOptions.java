/*
 * Plugs the upgrade utility into the common framework, which main registers through
 * BootSettings.setOptions. It names the utility and its language resources, keeps one examiner
 * writing to a fixed path, and maps the framework's common context and stage values onto the
 * upgrade enums. It also builds the password group processors, the flow controllers and the job
 * monitor for deploy or restore runs, and answers PDB naming questions from the PDB options in
 * each UpgradeConfig. The monitor it builds shares AutoUpgradeMain's static command queue and jobs
 * table with the console.
 */
package oracle.upgrade.autoupgrade.boot;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.commons.boot.ContextMapper.CommonContext;
import oracle.commons.boot.StageMapper.CommonStage;
import oracle.commons.boot.Utility;
import oracle.commons.boot.UtilityOptions;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.MonitorType;
import oracle.commons.context.Constants;
import oracle.commons.examiner.Examiner;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.jobManager.monitor.AbstractJobMonitor;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.UpgradeFlowController;
import oracle.upgrade.autoupgrade.jobManager.monitor.DeployTypeMonUpgrade;
import oracle.upgrade.autoupgrade.utils.security.keystore.GroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreManager;
import oracle.upgrade.autoupgrade.utils.security.keystore.MOSGroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.PWDGroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.RMANGroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEGroupProcessor;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The upgrade utility's details for the common framework.
 */
public final class AutoUpgradeOptions implements UtilityOptions<UpgradeConfig, Stage, ContextValues> {

    /**
     * The examiner's record goes to the utility's folder in the temporary directory.
     */
    private final Examiner examiner = new Examiner(Optional.of(
            Paths.get(Constants.TMP_DIR, Utility.AUTOUPGRADE.getFilesystemName(), "examiner.json")));

    @Override
    public Optional<Utility> getUtility() {
        // Always present: this options object always stands for the upgrade utility.
        return Optional.of(Utility.AUTOUPGRADE);
    }

    @Override
    public List<String> getDefaultLangResources() {
        // Two resource bases: the upgrade utility's text first, then the common error messages.
        return Arrays.asList("/resources/autoupgrade/lang/text", "/resources/common/error_mgtm/errors");
    }

    @Override
    public Examiner getExaminer() {
        // Every call returns the same examiner, made once per options object.
        return examiner;
    }

    @Override
    public ContextValues getCommonContext(final CommonContext context) {
        return UtilityOptions.byName(ContextValues.values(), context);
    }

    @Override
    public Stage getCommonStage(final CommonStage stage) {
        // Like getCommonContext, resolved by UtilityOptions.byName over all of the upgrade enum's
        // constants.
        return UtilityOptions.byName(Stage.values(), stage);
    }

    /**
     * The upgrade utility offers the TDE, PWD, RMAN and MOS groups.
     */
    @Override
    public Optional<GroupProcessor> getGroupProcessing(final PasswordGroup group, final KeyStoreManager keyStoreManager,
            final List<? extends CommonConfig> configList, final UpgLogger logger) {
        // MOS is the only group built without the config list; any other group yields empty, so
        // this utility offers no processor for it.
        switch (group) {
            case TDE:
                return Optional.of(new TDEGroupProcessor(keyStoreManager, configList, logger));
            case PWD:
                return Optional.of(new PWDGroupProcessor(keyStoreManager, configList, logger));
            case RMAN:
                return Optional.of(new RMANGroupProcessor(keyStoreManager, configList, logger));
            case MOS:
                return Optional.of(new MOSGroupProcessor(keyStoreManager, logger));
            default:
                return Optional.empty();
        }
    }

    /**
     * Deploy-type runs and system restores have the upgrade monitor; in a system restore it follows
     * the jobs being restored.
     */
    @Override
    public Optional<AbstractJobMonitor<?, ?>> getJobMonitor(final MonitorType monitorType, final CommonSettings<?, ?, ?> settings) {
        // Any monitor type other than DEPLOY or RESTORE yields no monitor.
        if (monitorType != MonitorType.DEPLOY && monitorType != MonitorType.RESTORE) {
            return Optional.empty();
        }
        // The settings are cast to UpgradeSettings, so a settings object of another type fails
        // here with a ClassCastException.
        return Optional.of(new DeployTypeMonUpgrade(JobsReporter.getReporter(), (UpgradeSettings) settings,
                AutoUpgradeMain.cmdQueue, AutoUpgradeMain.jobsTable, Stage.GRPRESTORE));
    }

    @Override
    public JobFlowController<UpgradeConfig, ?> getFlowController(final int jobId, final UpgLogger logger, final Cmd cmd) {
        // A new controller on each call, bound to the given job id, logger and console command.
        return new UpgradeFlowController(jobId, logger, cmd);
    }

    /**
     * The target name of the PDB options of the container, or else its own name.
     */
    @Override
    public String targetPdbName(final UpgradeConfig config, final Container container, final CommonJob<?, ?, ?> job) {
        // The lookup is keyed by the container; with no options entry the container keeps its own
        // name, e.g. with no entry for PDB1 the result is PDB1.
        final PDBOptions options = config.getPdbOptionMap().get(container);
        return options == null ? container.getName() : options.getTargetName();
    }

    /**
     * The name the container goes by in the stage its job is in: after the stage where it moves
     * into the target CDB, the target name.
     */
    @Override
    public String getPdbNameBasedOnCurrentStage(final UpgradeConfig config, final Container container) {
        // When no job is found for the config, the plain container name is returned; otherwise the
        // config's name function for the job's current stage picks the name.
        return UpgradeUtilities.getJobFromUpgradeConfig(config)
                .map(job -> config.getPdbNameFunction(job.getStage()).apply(container)).orElse(container.getName());
    }

    @Override
    public boolean isKeepSourcePdb(final UpgradeConfig config, final Container container) {
        final PDBOptions options = config.getPdbOptionMap().get(container);
        // A container without PDB options never keeps its source PDB.
        return options != null && options.isKeepSourcePdb();
    }
}
