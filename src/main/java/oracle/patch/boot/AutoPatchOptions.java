package oracle.patch.boot;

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
import oracle.commonx.jobManager.monitor.AbstractJobMonitor;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.jobManager.PatchDeployTypeMon;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeOptions;
import oracle.upgrade.autoupgrade.utils.security.keystore.GroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreManager;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;

/**
 * The patch utility's details for the common framework.
 */
public final class AutoPatchOptions implements UtilityOptions<PatchConfig, PatchStage, PatchContext> {

    /**
     * The examiner's record goes to the utility's folder in the temporary directory.
     */
    private final Examiner examiner = new Examiner(Optional.of(
            Paths.get(Constants.TMP_DIR, Utility.AUTOPATCH.getFilesystemName(), "examiner.json")));

    @Override
    public Optional<Utility> getUtility() {
        return Optional.of(Utility.AUTOPATCH);
    }

    @Override
    public List<String> getDefaultLangResources() {
        // Text comes from the upgrade utility's language file and the common error file, so patch
        // messages need no separate files.
        return Arrays.asList("/resources/autoupgrade/lang/text", "/resources/common/error_mgtm/errors");
    }

    @Override
    public Examiner getExaminer() {
        return examiner;
    }

    @Override
    public PatchContext getCommonContext(final CommonContext context) {
        // Maps the common context to the patch context of the same name.
        return UtilityOptions.byName(PatchContext.values(), context);
    }

    @Override
    public PatchStage getCommonStage(final CommonStage stage) {
        return UtilityOptions.byName(PatchStage.values(), stage);
    }

    /**
     * The patch utility offers its own group, MOS, and those whose entries the upgrade utility
     * that its deploy runs reads from the keystore: the upgrade utility's groups.
     */
    @Override
    public Optional<GroupProcessor> getGroupProcessing(final PasswordGroup group, final KeyStoreManager keyStoreManager,
            final List<? extends CommonConfig> configList, final UpgLogger logger) {
        // Delegates to a new AutoUpgradeOptions, so each group is handled exactly as in the
        // upgrade utility.
        return new AutoUpgradeOptions().getGroupProcessing(group, keyStoreManager, configList, logger);
    }

    /**
     * Every run of jobs has the patch monitor; the patch utility restores no jobs.
     */
    @Override
    public Optional<AbstractJobMonitor<?, ?>> getJobMonitor(final MonitorType monitorType, final CommonSettings<?, ?, ?> settings) {
        // Only DEPLOY gets a monitor. Every other monitor type gets none.
        if (monitorType != MonitorType.DEPLOY) {
            return Optional.empty();
        }
        // The monitor shares the reporter, command queue and jobs table with the rest of the patch
        // utility, so commands and job states reach the same jobs.
        return Optional.of(new PatchDeployTypeMon(AutoPatchMain.getReporter(), (PatchSettings) settings,
                AutoPatchMain.cmdQueue, AutoPatchMain.jobsTable));
    }
}
