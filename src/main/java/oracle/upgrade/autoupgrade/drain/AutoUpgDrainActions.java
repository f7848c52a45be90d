package oracle.upgrade.autoupgrade.drain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Version;
import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.SQL100;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.dispatcher.helper.RACStatic;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.AlterJobProcesses;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AbstractNonCDBToPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AddTDEJobContext;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ConfigureNewPDBForUpgrade;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ExportRmanBackup;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ImportTDEKeys;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.NonCDBToPDBMeta;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OpenKeyStore;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ReuseASMDataFiles;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1604;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionUtils;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The work of the drain stage. While the source database is still open its jobs, its standby redo
 * apply and its cluster services are stopped and the files that move with it are listed or
 * copied, and the state the upgrade changes is kept; a database plugged into the target CDB
 * before its upgrade is described and checked.
 * Then the source goes down (through the cluster when the cluster manages it), the Windows service
 * moves to the target home, and the database is started there the way the upgrade needs it: open
 * in upgrade mode (or normally for a patch run in normal mode), mounted for a standby, or created
 * and opened as a PDB of the target CDB. Each step done is kept in the job, so a drain started
 * again goes on after the last step that succeeded.
 */
public class AutoUpgDrainActions extends BackBone {

    /**
     * Every done marker in the job context starts with this prefix. For example, the shutdown step
     * is kept as "DRAIN_DONE_ShutdownSource". Changing the prefix or any step name makes a
     * restarted drain redo steps it had finished.
     */
    private static final String DONE_KEY = "DRAIN_DONE_";

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger drainLogger;
    private final DispatcherHelper dispatcherHelper;
    private final DispatcherHelperEngine dispatcherHelperEngine;
    /**
     * This field is volatile so that a stopNow call on another thread is seen by the loop in
     * runDrainActions.
     */
    private volatile boolean stopped = false;

    public AutoUpgDrainActions(final UpgradeConfig uc, final UpgLogger drainLogger, final int jobId) {
        super(jobId);
        this.uc = uc;
        this.drainLogger = drainLogger;
        final Database source = Database.useSource(drainLogger, uc, Stage.DRAIN.name());
        this.dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder().db(source).uc(uc).logger(drainLogger)
                .job(jobId).stage(Stage.DRAIN.name()).build();
        this.dispatcherHelperEngine = new DispatcherHelperEngine(uc, drainLogger, source, jobId);
    }

    /**
     * A step of the drain with the key under which it is kept as done.
     */
    private record KeyedStep(String key, DrainStep step) {
    }

    /**
     * Runs the drain steps in order, skipping those an earlier run of the stage finished.
     *
     * @throws AutoUpgException when a step fails
     * @throws JobAbortRequest when the job was stopped between two steps
     */
    public void runDrainActions() throws AutoUpgException {
        final List<KeyedStep> steps = getSteps();
        for (final KeyedStep keyed : steps) {
            // The stop flag is checked only between steps, so a running step is never cut short.
            if (stopped) {
                throw new JobAbortRequest();
            }
            // A step with a done marker is skipped; this is how a restarted drain goes on after
            // its last success.
            if (getJobContext(keyed.key()).isPresent()) {
                drainLogger.info(lang.entxt("DRAIN_STEP_DONE_BEFORE", keyed.key()));
                continue;
            }
            updateMessage(keyed.step().getMessage());
            drainLogger.info(lang.entxt("DRAIN_STEP_START", keyed.key()));
            try {
                keyed.step().executeStep();
            } catch (CommonException e) {
                drainLogger.error(lang.entxt("DRAIN_STEP_FAILED", keyed.key(),
                        keyed.step().getErrorMessage().orElse(String.valueOf(e.getMessage()))), e);
                throw e instanceof AutoUpgException ? (AutoUpgException) e : AutoUpgException.convertToUpgrade(e);
            }
            // The marker is set only after the step succeeds, so a failed step runs again when the
            // drain is restarted.
            addJobContext(keyed.key(), "YES");
        }
        // Markers are cleared only after every step has succeeded. After a failure or an abort
        // they stay, so a restart can resume.
        steps.forEach(keyed -> removeJobContext(keyed.key()));
    }

    /**
     * The order of this list is the order of the drain. Keys come from names and containers, so a
     * restarted drain must build the same list to match its markers.
     */
    private List<KeyedStep> getSteps() {
        final WorkOption workOption = uc.getWorkOption();
        final boolean plugin = workOption.pluginBeforeUpgrade();
        final int jobId = getJob().getJobId();
        final List<KeyedStep> steps = new ArrayList<>();

        // while the source is open
        add(steps, "BeforeAction", "DRAIN_BEFORE_ACTION_MSG", () -> ActionUtils.executeBefore(uc, drainLogger,
                RollBackList.BEFORE_ACTION_CALLED.name(), this::addJobContext));
        add(steps, new TextFileList(uc, drainLogger, jobId));
        // Redo apply is stopped only when a setting for it is present.
        if (!uc.getStopRedoApply().isEmpty()) {
            add(steps, new StopRedoApply(uc, drainLogger, jobId));
        }
        if (!workOption.isStandbyDeploy()) {
            add(steps, "DBState", "DBS_DRAIN_MSG", () -> new DBState(jobId, uc, drainLogger).fixStateOnSource());
        }
        add(steps, "DrainJobs", "DRAIN_JOBS_MSG", () -> new AlterJobProcesses(dispatcherHelper).drainDatabaseJobs());
        if (!plugin) {
            add(steps, new WalletCopy(uc, drainLogger, jobId));
        }
        if (workOption.isStandbyDeploy()) {
            add(steps, new TnsNamesDG(uc, drainLogger, jobId));
        }
        if (uc.getRACInfo().isRegisteredOnSrvctl()) {
            add(steps, "RACServices", "DRAIN_RAC_SERVICES_MSG", () -> RACStatic.shutdownRACServices(dispatcherHelper));
        }
        // This list is empty unless the database is plugged in before its upgrade, and then the
        // per-container loops add nothing.
        final List<NonCDBToPDBProperties> plugins = plugin ? getPluginProperties() : List.of();
        for (final NonCDBToPDBProperties properties : plugins) {
            if (workOption == WorkOption.noncdb20) {
                add(steps, properties, new NonCDBToPDBMeta(properties));
                // The RMAN backup is exported only when requested and when the source version is
                // at least Version.V122.
                if (uc.isExportRmanBackup() && UpgradeUtilities.cmpVersions(uc.getSourceVersion(), Version.V122) >= 0) {
                    add(steps, properties, new ExportRmanBackup(properties));
                }
                add(steps, properties, new AddTDEJobContext(properties));
                // PerformDescribe is not a DrainStep, so it is wrapped in a Step under a
                // per-container key.
                add(steps, properties, "PERFORM_DESCRIBE_MSG", new PerformDescribe(properties, true));
                add(steps, properties, new CheckPluginCompatibility(properties));
            } else if (workOption == WorkOption.unplugPlug) {
                add(steps, properties, new AddTDEJobContext(properties));
            }
        }

        // the source goes down (a PDB leaves a source CDB that stays open, unplugged into its file)
        if (workOption != WorkOption.unplugPlug) {
            add(steps, new RACConfigForUpgrade(uc, drainLogger, jobId));
            add(steps, "ShutdownSource", "DRAIN_SHUTDOWN_SOURCE_MSG", this::shutdownSource);
        } else {
            // Each PDB gets its own marker, for example "DRAIN_DONE_Unplug_PDB1", so a restart
            // skips the PDBs already unplugged.
            plugins.forEach(p -> add(steps, "Unplug_" + p.getContainer().getName(), "DRAIN_UNPLUG_MSG", () -> unplug(p)));
        }
        if (!plugin) {
            add(steps, new WindowsWork(drainLogger, dispatcherHelperEngine, jobId));
        }

        // the database starts in the target home
        for (final NonCDBToPDBProperties properties : plugins) {
            // Per container, the keys are imported before the PDB is created, and the keystore is
            // opened before the PDB is configured for the upgrade.
            add(steps, properties, new ReuseASMDataFiles(properties));
            add(steps, properties, new ImportTDEKeys(properties, true));
            add(steps, properties, new CreatePluggableDatabase(properties));
            add(steps, properties, new OpenKeyStore(properties, ExecutionEnv.SelectDB.TARGET_CDB));
            add(steps, properties, new ConfigureNewPDBForUpgrade(properties));
        }
        if (!plugin) {
            // With a plugin, the drain ends with the PDBs created in the target CDB, and nothing
            // is started here.
            add(steps, "StartTarget", "DRAIN_START_TARGET_MSG", this::startInTarget);
        }
        return steps;
    }

    private List<NonCDBToPDBProperties> getPluginProperties() {
        final List<NonCDBToPDBProperties> list = new ArrayList<>();
        for (final Container container : uc.getPdbList()) {
            list.add(new NonCDBToPDBProperties.NonCDBBuilder().job(getJob().getJobId()).logger(drainLogger).uc(uc)
                    .container(container).stage(Stage.DRAIN).build());
        }
        return list;
    }

    private void add(final List<KeyedStep> steps, final DrainStep step) {
        // The key is built from the class name alone. A second step of the same class would share
        // the key and be skipped as done.
        steps.add(new KeyedStep(DONE_KEY + UpgradeUtilities.getClassName(step.getClass()), step));
    }

    /**
     * A step of one container, kept under its own key.
     */
    private void add(final List<KeyedStep> steps, final NonCDBToPDBProperties properties, final DrainStep step) {
        // The key is per container, for example "<class name>_PDB1" after the prefix, unless the
        // step supplies its own key.
        final String key = step instanceof AltDrainKey
                ? ((AltDrainKey) step).getDrainStepKey(properties.getContainer())
                : UpgradeUtilities.getClassName(step.getClass()) + "_" + properties.getContainer().getName();
        steps.add(new KeyedStep(DONE_KEY + key, step));
    }

    /**
     * A conversion task that is no drain step of its own, run as one.
     */
    private void add(final List<KeyedStep> steps, final NonCDBToPDBProperties properties, final String messageKey,
                     final AbstractNonCDBToPDB task) {
        steps.add(new KeyedStep(DONE_KEY + UpgradeUtilities.getClassName(task.getClass()) + "_"
                + properties.getContainer().getName(), new Step(messageKey, task::action)));
    }

    private void add(final List<KeyedStep> steps, final String name, final String messageKey, final Action action) {
        steps.add(new KeyedStep(DONE_KEY + name, new Step(messageKey, action)));
    }

    @FunctionalInterface
    private interface Action {
        void run() throws CommonException;
    }

    private final class Step implements DrainStep {
        private final String messageKey;
        private final Action action;

        private Step(final String messageKey, final Action action) {
            this.messageKey = messageKey;
            this.action = action;
        }

        @Override
        public void executeStep() throws CommonException {
            action.run();
        }

        @Override
        public String getMessage() {
            return lang.txt(messageKey);
        }

        @Override
        public Optional<String> getErrorMessage() {
            // There is no error text of its own, so runDrainActions logs the exception's message.
            return Optional.empty();
        }
    }

    /**
     * Shuts the source down unless the cluster has stopped it already.
     */
    private void shutdownSource() throws CommonException {
        final Database source = dispatcherHelper.getDb();
        // A source that is already down, for example one stopped by the cluster, is not shut down
        // again.
        if (source.isDBOpen()) {
            drainLogger.info(lang.entxt("DRAIN_SHUTDOWN_SOURCE", uc.getSID(), uc.getSourceHome()));
            source.shutDownDatabase();
        }
    }

    /**
     * Closes a PDB in the source CDB and unplugs it into the file the target CDB creates it from;
     * the source CDB drops it, unless a copy is made and the source PDB is kept.
     */
    private void unplug(final NonCDBToPDBProperties properties) throws CommonException {
        final String pdb = properties.getContainer().getName();
        // The PDB is closed first, because a PDB must be closed before it can be unplugged.
        dispatcherHelper.getDb().shutDownDatabase(pdb);
        drainLogger.info(lang.entxt("DRAIN_UNPLUG", pdb, uc.getSID(), properties.getXmlDescFullPath()));
        try {
            // Quoting the PDB name keeps its case. Single quotes in the path are doubled for the
            // SQL literal, so a'b becomes 'a''b'.
            properties.getOriginalDBSql().quickSQL(Constants.CDBROOT, String.format("alter pluggable database \"%s\" unplug into '%s';",
                    pdb, properties.getXmlDescFullPath().replace("'", "''")));
            if (!uc.getPdbOptions(properties.getContainer()).isKeepSourcePdb()) {
                // The datafiles are kept, since the target CDB creates the PDB from the unplugged
                // file.
                properties.getOriginalDBSql().quickSQL(Constants.CDBROOT, String.format("drop pluggable database \"%s\" keep datafiles;", pdb));
            }
        } catch (final SQLException e) {
            throw new SQL100(e);
        }
    }

    /**
     * Starts the database in the target home with the PFILE made for the upgrade.
     */
    private void startInTarget() throws CommonException {
        final Database target = Database.useTarget(drainLogger, uc, Stage.DRAIN.name());
        drainLogger.info(lang.entxt("DRAIN_START_TARGET", uc.getSID(), uc.getTargetHome()));
        // A standby is mounted, or opened for Active Data Guard, without the upgrade PFILE, and
        // the open below is skipped.
        if (uc.getWorkOption().isStandbyDeploy()) {
            if (uc.isActiveDataGuard()) {
                target.dbStartStandbyOnActiveDG(getJob().getJobId());
            } else {
                target.dbStartStandbyInMountState(getJob().getJobId());
            }
            return;
        }
        final String pfile = PFileLocation.getDuringPFileLocation(uc);
        final int status = uc.isPatchingInNormalMode() ? target.dbOpenNormal(pfile) : target.dbOpenForUpgrade(pfile);
        // Any nonzero status from the open fails the step with UPG1604.
        if (status != 0) {
            throw new UPG1604(lang.txt("DBOPEN_FAILED", uc.getSID(), pfile));
        }
    }

    public void windowsWorkReinstate() throws CommonException {
        dispatcherHelperEngine.windowsWorkReinstate();
    }

    public void deleteUpgService(final boolean isRestore) throws CommonException {
        dispatcherHelperEngine.deleteUpgService(isRestore);
    }

    /**
     * The step that runs goes to its end; the drain stops before the next one.
     */
    public void stopNow() {
        stopped = true;
    }
}
