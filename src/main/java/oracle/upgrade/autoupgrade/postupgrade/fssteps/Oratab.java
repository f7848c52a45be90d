package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable.OratabRemove;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable.OratabReplace;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterAtomicTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.Updatable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterFileEditValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalFileEditValidator;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.EditType;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-Upgrade Step to copy oratab file from source to target using the File Orchestration
 * Process.
 */
public class Oratab extends BackBone implements PostUpgradeStep {

    /**
     * Language Utility
     */
    private final Language lang = Language.getInstance();

    /**
     * Upgrade Configuration
     */
    private final UpgradeConfig uc;

    /**
     * Logger
     */
    private final UpgLogger logger;

    /**
     * Type of the Edit Operation to be performed with Oratab file.
     */
    private final EditType editType;

    /**
     * Oratab File Name.
     */
    private final String oratabName = "oratab";

    /**
     * Path to oratab direcory
     */
    private final Path oratabDirectory;

    /**
     * Oratab File Name
     */
    private final String fileName;

    /**
     * Stage Logger.
     */
    private final UpgLogger stageLogger;

    /**
     * Map that keeps instance and status. Status is used to report the in phases to the file.
     */
    protected final Map<String, PostActions.PostStatus> statusMap = new HashMap<>();

    /**
     * Exception map
     */
    protected final Map<String, Exception> exceptionMap = new HashMap<>();

    /**
     * Base Constructor
     *
     * @param uc     Upgrade Configuration
     * @param logger Logger
     */
    private Oratab(int jobId,
                   UpgradeConfig uc,
                   UpgLogger logger,
                   EditType editType,
                   Path basePath) {
        // The job id is handed to the base class and later read back through getJob() when
        // building updaters and running the step.
        super(jobId);
        this.uc = uc;
        stageLogger = logger;
        // The step writes to its own non-shared log, oratab.log, under the post-upgrade directory
        // for this SID; the logger passed in only receives stage start and end lines.
        String appenderName = oratabName + ".log";
        String logsBase = uc.path(UpgradeDirectory.POSTUPGRADE_DIR.name());
        this.logger = UpgradeUtilities.createNonSharedLogger(logsBase, appenderName, uc.getSID());
        this.editType = editType;
        // On Solaris the file lives under basePath/var/opt/oracle, elsewhere under basePath/etc.
        // With the default base "/" that gives /var/opt/oracle/oratab or /etc/oratab.
        if (Constants.IS_SOLARIS) {
            this.oratabDirectory = basePath.resolve("var").resolve("opt").resolve("oracle");
        } else {
            this.oratabDirectory = basePath.resolve("etc");
        }
        // This goes to the stage logger passed in, not the step's own oratab.log.
        logger.info(lang.entxt("LOG_ONE_VALUE", this.oratabDirectory));
        // Seeds a status per instance, so getDetails can read a status for every node.
        FsStepsUtils.initStatusMap(uc, statusMap);
        this.fileName = oratabDirectory.resolve(this.oratabName).toString();
    }

    /**
     * This method returns post-upgrade step that replaces source oratab instance in server oratab
     * for source database, with target oratab instance entry.
     *
     * @param jobId  unique upgrade job number
     * @param uc     Upgrade Configuration
     * @param logger Logger
     *
     * @return Post-Upgrade Step
     */
    public static Oratab replaceSourceWithTarget(int jobId,
                                                 UpgradeConfig uc,
                                                 UpgLogger logger) {
        // With no base path given, the oratab directory is resolved from the filesystem root.
        return replaceSourceWithTarget(jobId, uc, logger, Paths.get("/"));
    }

    /**
     * This method returns post-upgrade step that replaces source oratab instance in server oratab
     * for source database, with target oratab instance entry.
     *
     * @param jobId  unique upgrade job number
     * @param uc     Upgrade Configuration
     * @param logger Logger
     *
     * @return Post-Upgrade Step
     */
    public static Oratab replaceSourceWithTarget(int jobId,
                                                 UpgradeConfig uc,
                                                 UpgLogger logger,
                                                 Path basePath) {
        return new Oratab(jobId, uc, logger, EditType.REPLACE, basePath);
    }

    /**
     * This Post-Upgrade Step removes source entry from oratab file.
     *
     * @param jobId  unique upgrade job number
     * @param uc     Upgrade Configuration
     * @param logger Logger
     *
     * @return Post-Upgrade Step
     */
    public static Oratab removeSourceEntry(int jobId,
                                           UpgradeConfig uc,
                                           UpgLogger logger) {
        // Same as the overload below with a base of "/".
        return new Oratab(jobId, uc, logger, EditType.REMOVE, Paths.get("/"));
    }

    /**
     * This Post-Upgrade Step removes source entry from oratab file.
     *
     * @param jobId     unique upgrade job number
     * @param uc        Upgrade Configuration
     * @param logger    Logger
     * @param basePath  Source Base Location Path
     *
     * @return Post-Upgrade Step
     */
    public static Oratab removeSourceEntry(int jobId,
                                           UpgradeConfig uc,
                                           UpgLogger logger,
                                           Path basePath) {
        return new Oratab(jobId, uc, logger, EditType.REMOVE, basePath);
    }

    /**
     * Method that builds either EDIT or REMOVE Updater depending on the
     * editType member in instance.
     *
     * @param instance Upgrade Instance
     * @return Updatable instance for Oratab File.
     */
    private Updatable getUpdateInstance(Instance instance) {
        // Any edit type other than REPLACE gets the remove updater.
        if (this.editType == EditType.REPLACE) {
            return new OratabReplace(this.logger, this.uc, instance, getJob());
        }
        return new OratabRemove(this.logger, this.uc, instance, getJob());
    }

    /**
     * Copy file from source local file system to the target local file system.
     * Process:
     * 1. Read oratab from source system.
     * 2. Do oratab replace in source oratab content for the source database.
     * 3. Write or overwrite target oratab file with modified content.
     *
     * @param instance - running instance
     */
    private void copyFileToTargetLocal(Instance instance) {
        logger.infoBoth("START");
        // The builder stages run as validate, terraform, update content, then replace the file.
        // Every failure is collected in the shared exceptionMap and later turned into statuses by
        // evaluateExceptions.
        Orchestrable orchestrator = FsOrchestratorBuilder.newFileEditBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new LocalFileEditValidator(this.fileName, this.logger, instance.getInstanceName()))
                .terraformer(new LocalTerraformer(this.uc, this.logger, "oratab"))
                .contentUpdater(getUpdateInstance(instance))
                .fsReplacer(new LocalFlusher(this.logger, this.uc.getInstanceName()))
                .build();

        // Errors are expected to go into exceptionMap instead of being thrown, although
        // executeStep still catches anything thrown.
        orchestrator.processFile();
        logger.infoBoth("END");
    }

    /**
     * Copy file from 1st available source remote file system to the target local file system.
     * Process:
     * 1. Read oratab from source system.
     * 2. Do oratab replace in source oratab content for the source database.
     * 3. Write or overwrite target oratab file with modified content.
     *
     * @param instance - running instance
     */
    private void copyFileToTargetRemote(Instance instance) {
        logger.infoBoth("START");
        // This yields the same value as the fileName field set in the constructor.
        String fileName = oratabDirectory.resolve(oratabName).toString();
        Orchestrable orchestrator = FsOrchestratorBuilder.newFileEditBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new ClusterFileEditValidator(fileName, this.logger, instance, this.uc))
                .terraformer(new ClusterAtomicTerraformer(this.uc, this.logger, "oratab", instance))
                .contentUpdater(getUpdateInstance(instance))
                .fsReplacer(new ClusterFlusher(this.logger, instance, this.uc))
                .build();
        // The cluster validator, terraformer and flusher are all given the instance, so the edit
        // is aimed at that node's file system.
        orchestrator.processFile();
        logger.infoBoth("END");
    }

    /**
     * Step Execution Method.
     */
    @Override
    public void executeStep() {
        logger.info(lang.entxt("START"));
        stageLogger.info(lang.entxt("START"));
        // Oratab is not handled on Windows. This return comes before the try, so the finally block
        // does not run: observers are not notified and the statuses stay PENDING.
        if (Constants.IS_WINDOWS) {
            return;
        }
        // Removing the source entry only happens when the configuration asks for RAC removal;
        // otherwise the step logs that oratab was not updated and exits.
        if ((editType == EditType.REMOVE) && (!uc.isRemoveRac())) {
            logger.infoBoth("NOT_UPDATED", "oratab");
            return;
        }
        try {
            // Locks on the AutoUpgradeMain class so that only one job at a time, within this JVM,
            // can edit the shared oratab file.
            synchronized (AutoUpgradeMain.class) {
                // FsStepsUtils picks between the local and remote copy routines per instance; the
                // "oratab" label names the file for that helper.
                FsStepsUtils.execute(
                        uc,
                        logger,
                        getJob(),
                        "oratab",
                        this::copyFileToTargetLocal,
                        this::copyFileToTargetRemote
                );
            }
        } catch (Exception e) {
            // The error is only logged and not rethrown, so a failed step does not abort the
            // caller.
            logger.errorBoth(e.getMessage(), e);
        } finally {
            // Turns the collected exceptions into per-instance statuses, which getDetails and
            // getENDetails read afterwards.
            FsStepsUtils.evaluateExceptions(uc, statusMap, exceptionMap);
            // Runs once the try is entered, not on the Windows and not-updated early returns above,
            // so observers are notified after the statuses are set.
            setChangedAndNotify();
            logger.info(lang.entxt("END"));
            stageLogger.info(lang.entxt("END"));
            // Stopped last so the END line is still written to oratab.log.
            logger.stopLogger();
        }
    }

    /**
     * Return the summary message regarding the step.
     *
     * @return step name
     */
    @Override
    public String getMessage() {
        return lang.txt("NETWORKFILES_MSG");
    }

    /**
     * Return the details of what was done (or why it failed) during the step execution.
     *
     * @return details of success or failure of execution
     */
    @Override
    public String getDetails() {
        StringBuilder sb = new StringBuilder();
        // One line per RAC node. A FAILURE status expects a matching entry in exceptionMap, and
        // any other status expects statusMap to hold that node, which initStatusMap sets up.
        for (Instance instance : uc.getRACInfo().getNodes()) {
            String iName = instance.getInstanceName();
            if (statusMap.get(iName) == PostActions.PostStatus.FAILURE) {
                sb.append(
                        lang.txt(
                                "ORATAB_DETAILS",
                                uc.getDbName(),
                                fileName != null ? fileName : "",
                                lang.txt(statusMap.get(iName).name()),
                                exceptionMap.get(iName).toString()
                        )
                );
            } else {
                sb.append(
                        lang.txt(
                                "ORATAB_DETAILS_NONE",
                                uc.getDbName(),
                                fileName != null ? fileName : "",
                                lang.txt(statusMap.get(iName).name())
                        )
                );
            }
        }
        return sb.toString();
    }

    /**
     * Return the details of what was done (or why it failed) during the step execution in English.
     *
     * @return details of success or failure of execution
     */
    @Override
    public String getENDetails() {
        // English copy of getDetails, built from the same maps, so the two must stay in step.
        StringBuilder sb = new StringBuilder();
        for (Instance instance : uc.getRACInfo().getNodes()) {
            String iName = instance.getInstanceName();
            if (statusMap.get(iName) == PostActions.PostStatus.FAILURE) {
                sb.append(
                        lang.entxt(
                                "ORATAB_DETAILS",
                                uc.getDbName(),
                                fileName != null ? fileName : "",
                                lang.entxt(statusMap.get(iName).name()),
                                exceptionMap.get(iName).toString()
                        )
                );
            } else {
                sb.append(
                        lang.entxt(
                                "ORATAB_DETAILS_NONE",
                                uc.getDbName(),
                                fileName != null ? fileName : "",
                                lang.entxt(statusMap.get(iName).name())
                        )
                );
            }
        }
        return sb.toString();
    }
}
