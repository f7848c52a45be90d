package oracle.commons.boot;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.boot.ContextMapper.CommonContext;
import oracle.commons.boot.StageMapper.CommonStage;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.MonitorType;
import oracle.commons.examiner.Examiner;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.jobManager.monitor.AbstractJobMonitor;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.utils.security.keystore.GroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreManager;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.commons.dbinspector.checks.CommonRunScope;

/**
 * The details a utility gives the common framework. The active options are held by
 * {@link BootSettings}.
 *
 * @param <CONFIG> the utility's database configuration
 * @param <STAGE> the utility's stages
 * @param <CONTEXT> the utility's context names
 */
public interface UtilityOptions<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>>
{
    /**
     * The utility's constant of the same name as a shared one, or null.
     */
    static <E extends Enum<E>> E byName(final E[] values, final Enum<?> common)
    {
        // Matches on constant name only and returns the first hit. For example,
        // CommonStage.PRECHECKS maps onto a utility constant also named PRECHECKS, and a utility
        // without one gets null. A null common throws NullPointerException.
        return Arrays.stream(values).filter(v -> v.name().equals(common.name())).findFirst().orElse(null);
    }


    /**
     * Empty when no utility is running.
     */
    Optional<Utility> getUtility();


    /**
     * The language resources loaded at start, without the language suffix and extension.
     */
    List<String> getDefaultLangResources();


    /**
     * DefaultOptions always hands out its one instance, made without a utility.
     */
    Examiner getExaminer();


    /**
     * The utility's constant for a shared context name, or null when it has none.
     */
    CONTEXT getCommonContext(CommonContext context);


    /**
     * The utility's stage for a shared stage name, or null when it has none.
     */
    STAGE getCommonStage(CommonStage stage);


    /**
     * The processor of a group of the keystore console, or empty when the utility does not offer
     * the group.
     */
    default Optional<GroupProcessor> getGroupProcessing(PasswordGroup group, KeyStoreManager keyStoreManager,
            List<? extends CommonConfig> configList, UpgLogger logger)
    {
        // Empty by default, so a utility offers no keystore group unless it overrides this.
        return Optional.empty();
    }


    /**
     * The monitor of the jobs of a run, or empty when the utility has none of the type.
     */
    default Optional<AbstractJobMonitor<?, ?>> getJobMonitor(MonitorType monitorType, CommonSettings<?, ?, ?> settings)
    {
        return Optional.empty();
    }


    /**
     * The name by which the statements of the current stage reach the container.
     */
    default String getPdbNameBasedOnCurrentStage(CONFIG config, Container container)
    {
        // The default uses the container's name in every stage; a utility overrides this when a
        // stage reaches the container under another name.
        return container.getName();
    }


    /**
     * Whether a check of the given scope runs for the database: checks for all runs always, the
     * patching and datapatch ones only when patching.
     */
    default boolean filterByCommonScope(CONFIG config, CommonRunScope runScope)
    {
        // The || short-circuits, so isPatch() is read only for scopes other than ALL; a config
        // whose isPatch throws, such as GearConfig, fails only for those scopes.
        return runScope == CommonRunScope.ALL || config.isPatch();
    }


    /**
     * The rules a job must meet to deploy, or none when the utility has no such rules.
     */
    default List<Validable<CONFIG>> getValidations(UpgLogger logger, ExecutionEnv env)
    {
        return Collections.emptyList();
    }


    /**
     * The controller that decides whether a console command (stop, restore, resume) may act on a
     * job; only a utility that runs jobs has one.
     */
    default JobFlowController<CONFIG, ?> getFlowController(int jobId, UpgLogger logger, Cmd cmd)
    {
        // Utilities that run no jobs keep this default, so asking them for a controller fails with
        // the utility name as the message.
        throw new IllegalStateException(BootSettings.utilityName.get());
    }


    /**
     * The name the container has in its target CDB; by default its own name.
     */
    default String targetPdbName(CONFIG config, Container container, CommonJob<?, ?, ?> job)
    {
        // Overrides may rename the container in its target; callers must not assume it keeps its
        // source name.
        return container.getName();
    }


    /**
     * Whether the source PDB stays after it was copied into its target CDB; by default it does not.
     */
    default boolean isKeepSourcePdb(CONFIG config, Container container)
    {
        return false;
    }
}
