package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The catalog upgrade of a database with the driver of the target home: the whole database, or,
 * in a smart upgrade of a CDB, CDB$ROOT alone and then the PDBs. A hook stops the run cleanly if
 * the utility is ended while it runs.
 */
public class DbUpgrade extends BackBone {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final DbUpgUtils dbUpgUtils;
    /**
     * Set by the upgrading thread and read by abortDbUpgrade from another thread.
     */
    private volatile RunUpgrade run = null;
    private volatile boolean aborted = false;

    public DbUpgrade(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        this.dbUpgUtils = new DbUpgUtils(uc, logger);
    }

    /**
     * @return 0 when the upgrade ran without errors, another value otherwise
     * @throws AutoUpgException when the target home has no upgrade driver
     */
    public int upgrade() throws AutoUpgException {
        // Throws before the abort file or the cache is touched.
        dbUpgUtils.checkCatctlVersion(true);
        // an abort file left by a stopped run would stop this one
        try {
            Files.deleteIfExists(Paths.get(dbUpgUtils.getCatctlAbortFile()));
        } catch (IOException e) {
            // A failed delete only warns, and the run goes on.
            logger.warn(e.getMessage(), e);
        }
        // Set by AutoUpgrade.runDBUpgrade before this call and never replaced. Restarts of the
        // same upgrade therefore get the same log names.
        Date start = (Date) getFromCache(ContextValues.upg_start_date).orElseThrow(IllegalStateException::new);
        // Fourteen digits, down to the second, appended to the log identifier.
        String formattedDate = new SimpleDateFormat("yyyyMMddHHmmss").format(start);

        String include = null;
        String exclude = null;
        String conName = null;
        boolean pdbs = false;
        // The branches are tested in this order and only the first that holds applies.
        if (UpgradeSettings.getInstance().isFollower()) {
            // a follower of a distributed upgrade: the PDBs of its node, the leader having upgraded CDB$ROOT
            include = String.join(" ", uc.getPdbNamesList(Stage.DBUPGRADE));
            pdbs = true;
        } else if (getJobContext(ContextValues.smart_root_execution).isPresent()) {
            include = "CDB$ROOT";
            conName = "CDB$ROOT";
        } else if (getJobContext(ContextValues.smart_pdbs_execution).isPresent()) {
            // the leader of a distributed upgrade upgrades the share of the PDBs it keeps for itself
            Optional<List<String>> share = getFromCache(ContextValues.dupg_pdb_list);
            if (share.isPresent()) {
                include = String.join(" ", share.get());
            } else {
                // Without a share, every container but the root is upgraded, because the root was
                // upgraded in the root run.
                exclude = "CDB$ROOT";
            }
            pdbs = true;
        } else if (uc.getWorkOption().pluginBeforeUpgrade()) {
            // the PDBs plugged into the target CDB before their upgrade, in that CDB
            include = String.join(" ", uc.getPdbNamesList(Stage.DBUPGRADE));
            pdbs = true;
        } else if (uc.isCdb()) {
            // For a CDB, conName only names the logs and the thread. No -c is given, so the driver
            // takes every container. A non-CDB leaves all four values unset.
            conName = "CDB$ROOT";
        }
        String logId = dbUpgUtils.getCatctlLogFile(conName, uc.getDbName().toLowerCase(), pdbs, formattedDate);
        // a resume from the console may add options of the driver and errors to ignore
        List<String> command = dbUpgUtils.getCatctlCommand(logId, include, exclude,
                getJobContext("catctl_options").orElse(null));
        // A copy, so the errors from the console do not enter the config's list.
        List<String> ignoreErrors = new ArrayList<>(uc.getIgnoreErrorsAry());
        // The entries are split on commas only, and spaces stay part of each entry.
        getJobContext(Constants.IGNORE_ERRTAG).ifPresent(e -> ignoreErrors.addAll(Arrays.asList(e.split(","))));
        CheckForErrors checkForErrors = new CheckForErrors(uc.getTargetHome(), uc.getSID(), logger,
                ignoreErrors, getJob());
        run = new RunUpgrade(getJob(), uc, command, logId, formattedDate, logger, conName, checkForErrors,
                dbUpgUtils.getCatctlAbortFile(), dbUpgUtils);

        String upgDir = uc.path(UpgradeDirectory.DBUPGRADE_DIR.name());
        UpgradeHook hook = new UpgradeHook(logger, Database.useTarget(logger, uc, Stage.DBUPGRADE.name()),
                upgDir, Paths.get(upgDir, "autoupgrade" + logId + ".log").toString(),
                Paths.get(upgDir, "catupgrd" + logId + "0.log").toString(), this);
        // Registered before the driver starts, so an end of the utility during the run stops it
        // through the hook.
        Runtime.getRuntime().addShutdownHook(hook);
        logger.info(lang.entxt("LOG_ONE_VALUE", command));
        int retStat;
        try {
            retStat = run.call();
        } finally {
            // Removed even when the call throws, so a later exit of the utility does not run the
            // hook of a finished upgrade.
            try {
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException e) {
                // the utility is ending: the hook runs
            }
        }
        // A stop wins over the driver's status, even a status of 0.
        return aborted ? 1 : retStat;
    }

    /**
     * Stops the running driver: the abort file tells the drivers of every run to stop, and the
     * processes of this run end at once.
     */
    public void abortDbUpgrade() {
        // Set before anything else, so upgrade() returns 1 whatever the driver returns.
        aborted = true;
        try {
            // Creates an empty file, or empties one that exists. A failed write only warns, and
            // the processes are still ended.
            Files.write(Paths.get(dbUpgUtils.getCatctlAbortFile()), new byte[0]);
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
        // Null until upgrade() builds the run. Then only the abort file is written.
        RunUpgrade current = run;
        if (current != null) {
            current.destroy();
        }
    }
}
