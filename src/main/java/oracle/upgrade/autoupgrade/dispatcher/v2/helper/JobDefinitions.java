package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.dispatcher.JobStage;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

/**
 * This class contains all the instantiated definitions for each job.
 */
public class JobDefinitions {
    /**
     * Aux definition to check the mode for definition. Template mode is only during instantiation of the class.
     */
    public enum DefinitionMode {
        TEMPLATE,
        JOB
    }

    /**
     * @see JobDefinitions
     */
    private final Map<UpgradeConfig, AutoUpgDefinition> jobDefs = new HashMap<>();

    /**
     * Stores the templates for each configuration. Templates are definitions that are meant to be read multiple times.
     */
    private final Map<UpgradeConfig, AutoUpgDefinition> templates = new HashMap<>();

    /**
     * @see UpgradeSettings
     */
    private final UpgradeSettings settings = UpgradeSettings.getInstance();

    /**
     * @see UpgLogger
     */
    private final UpgLogger logger;

    /**
     * @see Language
     */
    private final Language lang = Language.getInstance();

    /**
     * Mode to check the current status. This is, if we are loading the templates or working in an actual job.
     */
    private DefinitionMode mode = DefinitionMode.TEMPLATE;

    /**
     * The unique instance.
     */
    private static JobDefinitions instance;

    /**
     * Initializes the logger object.
     */
    private JobDefinitions() {
        logger = settings.getLogger();
    }

    /**
     * Creates an instance of the singleton.
     */
    public static synchronized void createInstance() {
        // A second call without reset() fails instead of silently replacing the definitions
        // already registered.
        if (instance != null) {
            throw new IllegalStateException();
        }
        instance = new JobDefinitions();
        // Templates are built while the lock of createInstance is held, so getInstance callers
        // never see a partly filled template map through this path.
        instance.populateTemplates();
    }

    /**
     * Returns the unique instance. If no instance has been created, it throws a null pointer exception.
     *
     * @return the unique instance.
     */
    public static JobDefinitions getInstance() {
        return Objects.requireNonNull(instance);
    }

    /**
     * Resets the instance.
     */
    public static void reset() {
        // Not synchronized; a following createInstance builds fresh templates from the current
        // settings.
        instance = null;
    }

    /**
     * Method to return the current mode.
     *
     * @return the current mode.
     */
    public DefinitionMode getMode() {
        return mode;
    }

    /**
     * Add a job definition to the map.
     *
     * @param uc  associated config.
     * @param def job definition.
     */
    synchronized void addJobDefinition(UpgradeConfig uc, AutoUpgDefinition def) {
        // A later definition for the same config replaces the earlier one; equality follows
        // UpgradeConfig's equals and hashCode.
        jobDefs.put(uc, def);
        logger.info(lang.entxt("JD_ADD_DEFINITION", getHashCode(uc)));
    }

    /**
     * Populate the template mode. This is an aux method to add the templates.
     */
    private void populateTemplates() {
        // Mode reads TEMPLATE while the definitions are created, letting definition code tell
        // template construction apart from a real job.
        mode = DefinitionMode.TEMPLATE;
        // Templates are built against a throwaway mock job at SETUP, so they describe the stage
        // list of each config without touching a real job.
        var job = UpgradeJob.newMockInstance(100, "N/A");
        job.setStage(Stage.SETUP);
        for (var uc : settings.getConfigEntries()) {
            logger.info(lang.entxt("JD_ADD_TEMPLATE", uc.getSID(), getHashCode(uc)));
            var def = DispatcherChooser.getJobDefinition(settings.getDepMode(), job, uc, logger);
            templates.put(uc, def);
        }
        // Only reached if every config entry produced a template; an exception above leaves the
        // mode at TEMPLATE.
        mode = DefinitionMode.JOB;
    }

    /**
     * Obtains the job definition based on the UpgradeConfig entry
     *
     * @param uc config entry
     * @return the associated job definition in the map.
     */
    public Optional<AutoUpgDefinition> getJobDefinition(UpgradeConfig uc) {
        logger.info(lang.entxt("JD_GET_JOB_DEFINITION", getHashCode(uc)));
        return Optional.ofNullable(jobDefs.get(uc));
    }

    /**
     * Obtains a job definition based on a UpgradeJob. It will translate to the UpgradeConfig to get the actual Job Definition.
     * If not found, it will return an empty optional.
     *
     * @param job upgrade job to get the job definition.
     * @return the job definition or empty if not exists.
     */
    public Optional<AutoUpgDefinition> getJobDefinition(UpgradeJob job) {
        logger.info(lang.entxt("JD_GET_JOB_DEFINITION", getHashCode(job)));
        var ucO = UpgradeUtilities.getUpgradeConfigFromJob(job);
        return ucO.isPresent() ? getJobDefinition(ucO.get()) : Optional.empty();
    }

    /**
     * Compares the given stage with the current stage of the job. If the job has no definition or current stage,
     * SETUP is used as the current stage.
     *
     * @param uc         config entry to check.
     * @param otherStage stage compared to the stage of the job.
     * @return the order of the stage wrt the job stage.
     */
    public StageOrder getStageOrder(UpgradeConfig uc, Stage otherStage) {
        logger.info(lang.entxt("JD_STAGE_ORDER", getHashCode(uc), otherStage, null));
        // Falls back to SETUP both when no job definition is registered and when the definition
        // has no current stage.
        var currentStage = getJobDefinition(uc)
                .map(def -> def.getCurrentStage().map(JobStage::getStage).orElse(Stage.SETUP))
                .orElse(Stage.SETUP);
        return getStageOrder(uc, currentStage, otherStage);
    }

    /**
     * Same as the precedent method but for the Job object
     *
     * @param job       job to get the order
     * @param otherStage other stage compared to the stage of the job
     * @return the order of the stage.
     */
    public StageOrder getStageOrder(UpgradeJob job, Stage otherStage) {
        logger.info(lang.entxt("JD_STAGE_ORDER", getHashCode(job), otherStage, null));
        // Unlike the lookup by job, a job without a matching config entry throws here instead of
        // falling back to SETUP.
        var uc = UpgradeUtilities.getUpgradeConfigFromJob(job).orElseThrow(IllegalStateException::new);
        return getStageOrder(uc, otherStage);
    }

    /**
     * Advanced feature for flexibility. Based on the comparison and the configuration, it will compare among two stages.
     * Keep in mind that if your stage cannot be found in the job definition, it will always return undefined.
     * It will get the definition from your job config entry.
     *
     * @param uc     config to get the job definition.
     * @param stage1 stage to compare (first)
     * @param stage2 stage to compare (second)
     * @return the order of the second stage based on the job definition and the stage1.
     */
    public StageOrder getStageOrder(UpgradeConfig uc, Stage stage1, Stage stage2) {
        logger.info(lang.entxt("JD_STAGE_ORDER", getHashCode(uc), stage1, stage2));
        // With no job definition the template is used; if neither exists def is null and the
        // overload below throws a NullPointerException.
        var def = getJobDefinition(uc).orElse(templates.get(uc));
        return getStageOrder(def, stage1, stage2);
    }

    /**
     * Encapsulation for the previous method, but that gets the job from the job object.
     *
     * @see JobDefinitions#getStageOrder(UpgradeConfig, Stage, Stage)
     */
    public StageOrder getStageOrder(UpgradeJob job, Stage stage1, Stage stage2) {
        logger.info(lang.entxt("JD_STAGE_ORDER", getHashCode(job), stage1, stage2));
        var uc = UpgradeUtilities.getUpgradeConfigFromJob(job).orElseThrow(IllegalStateException::new);
        return getStageOrder(uc, stage1, stage2);
    }

    /**
     * Actual implementation. It will return the stage order of the stage2 following the order of the job definition
     * starting from the stage1.
     *
     * @param def    definition of the job definition
     * @param stage1 first stage to check.
     * @param stage2 second stage to check which will be compared with the stage2
     * @return the stage order of {@code stage2} wrt {@code stage1} using {@code def}
     */
    public StageOrder getStageOrder(AutoUpgDefinition def, Stage stage1, Stage stage2) {
        logger.info(lang.entxt("JD_STAGE_ORDER", getHashCode(def), stage1, stage2));
        // Copied so that appending COMPLETED never alters the definition's own stage list.
        var stageList = new ArrayList<>(def.getStages());
        // COMPLETED is appended as the last stage, so it compares AFTER every defined stage, e.g.
        // stages [SETUP, DRAIN] give COMPLETED index 2.
        stageList.add(Stage.COMPLETED);
        // indexOf returns the first match and -1 for a stage absent from the list, which yields
        // UNDEFINED.
        return calculateStageOrder(stageList.indexOf(stage1), stageList.indexOf(stage2), logger);
    }

    /**
     * Calculates the order of the stage. Based on the index of both stages and not on their actual definition.
     *
     * @param stage1Idx index of the first stage to check.
     * @param stage2Idx index of the second stage to check against the stage1.
     * @param logger    to audit the statge
     * @return the order of stage2 against stage1.
     */
    public static StageOrder calculateStageOrder(int stage1Idx, int stage2Idx, UpgLogger logger) {
        logger.info(Language.getInstance().entxt("JD_CALC_STAGE_ORDER", stage1Idx, stage2Idx));
        // Checked first, so a missing stage never compares as SAME even when both indexes are -1.
        if (stage1Idx == -1 || stage2Idx == -1) {
            return StageOrder.UNDEFINED;
        } else if (stage1Idx == stage2Idx) {
            return StageOrder.SAME;
        } else if (stage1Idx < stage2Idx) {
            return StageOrder.BEFORE;
        }
        return StageOrder.AFTER;
    }

    /**
     * Aux method to avoid repeating the same code.
     *
     * @param obj to get hashcode.
     * @return the string with the hashcode properly formatted.
     */
    private String getHashCode(Object obj) {
        // Produces "ClassName@hex" for logging, or "null" so a missing argument never throws
        // inside a log call.
        return obj != null ? UpgradeUtilities.getClassName(obj.getClass()) + "@" + Integer.toHexString(obj.hashCode()) : "null";
    }
}
