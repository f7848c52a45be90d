package oracle.upgrade.autoupgrade.dbupgrade;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1400;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The upgrade of a database in the target home: the catalog upgrade, or, for a release update,
 * the run of the patch tool of the home ({@code OPatch/datapatch}).
 */
public class AutoUpgrade extends BackBone {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    /**
     * Written by the thread that runs the upgrade and read by stopNow from another thread, so the
     * fields are volatile and stay null until a run starts.
     */
    private volatile DbUpgrade dbUpgrade = null;
    private volatile ExecuteProcess datapatch = null;
    private volatile boolean stopped = false;

    public AutoUpgrade(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }

    /**
     * @return status 0 when the run completed, 1 when it was stopped
     * @throws AutoUpgException when the run failed
     */
    public UpgradeStatus runDBUpgrade() throws AutoUpgException {
        // the start of the first run names the logs and begins the time of the upgrade summary
        if (getFromCache(ContextValues.upg_start_date).isEmpty()) {
            final Date start = new Date();
            saveToCache(ContextValues.upg_start_date, start);
            saveToCache(ContextValues.upg_start_millis, start.getTime());
        }
        int retStat;
        if (uc.isRunRu()) {
            retStat = runDatapatch();
        } else {
            dbUpgrade = new DbUpgrade(uc, logger, jobId);
            retStat = dbUpgrade.upgrade();
        }
        // Checked before the return code: a stopped tool usually exits with an error, and a stop
        // must report status 1, not throw.
        if (stopped) {
            return new UpgradeStatus(1);
        }
        if (retStat != 0) {
            throw new UPG1400(lang.txt(uc.isRunRu() ? "DBPATCH_ERROR" : "DBUPGRADE_ERROR",
                    uc.path(UpgradeDirectory.DBUPGRADE_DIR.name())));
        }
        return new UpgradeStatus(0);
    }

    private int runDatapatch() {
        // Kept in a field before the tool starts, so stopNow can end its processes while doCmds
        // blocks.
        datapatch = new DatapatchRu(uc, logger, Stage.DBUPGRADE).getExecuteProcess();
        String tool = String.join(Constants.FILE_SEP, uc.getTargetHome(), "OPatch", "datapatch");
        String log = Paths.get(uc.path(UpgradeDirectory.DBUPGRADE_DIR.name()), "datapatch_" + uc.getSID() + ".log").toString();
        ExecuteProcess.ProcessResult result = datapatch.doCmds(Arrays.asList(tool, "-verbose"), null, log);
        // Both are needed: a zero exit whose output holds an ORA- error still counts as failure.
        return result.wasSuccessful() && !result.hasOraError() ? 0 : 1;
    }

    /**
     * Stops the run: the catalog upgrade is aborted, the patch tool ended.
     */
    public void stopNow() {
        // Set first, so runDBUpgrade sees the stop once the ended tool returns. Each field is read
        // once into a local so the null check and the call use the same object.
        stopped = true;
        DbUpgrade upgrade = dbUpgrade;
        if (upgrade != null) {
            upgrade.abortDbUpgrade();
        }
        ExecuteProcess process = datapatch;
        if (process != null) {
            process.destroyAllProcesses();
        }
    }
}
