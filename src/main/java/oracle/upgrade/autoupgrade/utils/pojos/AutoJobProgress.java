/*
 * Tracks one database job's progress as an ordered map of per-stage progress objects, chosen by
 * the global deploy mode, and averages their percentages into one job-wide figure. Check events go
 * to the PRECHECKS or POSTCHECKS entry picked by setDBCheckStage, and fixup events go to the
 * PREFIXUPS or POSTFIXUPS entry picked by setFixupStage, so those setters must be called before
 * the matching events. Changing stage or finishing the job recomputes the percentage and rewrites
 * progress.json from the shared Progress object, so each write holds every job's state.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageFixupProgress;
import oracle.upgrade.commons.pojos.StagePrecheckProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This class is the POJO representation of a job's progress.
 */
public class AutoJobProgress implements JobProgress {

    protected String dbName = "";
    protected boolean isCdb = false;
    /**
     * Integer average of the stage percentages, refreshed only by computeTotalPercentCompleted.
     */
    protected int totalPercentCompleted = 0;
    /**
     * Number of containers: the CDB root plus each PDB, or 1 for a non-CDB.
     */
    protected int totalContainers = 0;
    protected int totalStages = 0;
    protected String currentStage = "";
    protected String additionalInfo = "";
    protected String lastUpdateTime = null;
    protected Progress progress;
	/**
	 * A LinkedHashMap keeps insertion order, so getStages and getAdditionalInfo list stages in the
	 * order the constructor adds them.
	 */
	private Map<String, StageProgress> stageProgress = new LinkedHashMap<String, StageProgress>();
	private UpgradeConfig config;
    /**
     * Starts at 0, so until it is set, check events go to PRECHECKS.
     */
    private int dbCheckStage;
    /**
     * Starts as PREFIXUPS; any other value sends fixup events to POSTFIXUPS.
     */
    private Stage fixupStage = Stage.PREFIXUPS;

    public AutoJobProgress(UpgradeConfig config, Progress progress) {
        this.config = config;
        this.dbName = config.getDbName();
        this.totalPercentCompleted = 0;
        this.progress = progress;
        this.isCdb = config.isCdb();
        // A CDB counts its root plus each PDB; for example, 3 PDBs give 4 containers.
        if (this.isCdb)
            this.totalContainers = config.getPdbNamesList().size() + 1;
        else
            this.totalContainers = 1;

        // The deploy mode comes from global settings; if it matches none of the four branches, the
        // map stays empty and totalStages stays 0.
        DeployMode deployMode = AutoUpgMain.settings.getDepMode();
        if (deployMode.equals(DeployMode.ANALYZE)) {
            this.stageProgress.put(Stage.PRECHECKS.name(), new StagePrecheckProgress(config, this, Stage.PRECHECKS.name()));
            // totalStages is the map size after insertion: 1 for ANALYZE, 2 for FIXUPS, 3 for
            // UPGRADE and 8 for DEPLOY.
            this.totalStages = this.stageProgress.size();
        } else if (deployMode.equals(DeployMode.FIXUPS)) {
            this.stageProgress.put(Stage.PRECHECKS.name(), new StagePrecheckProgress(config, this, Stage.PRECHECKS.name()));
            this.stageProgress.put(Stage.PREFIXUPS.name(), new StageFixupProgress(config, this, Stage.PREFIXUPS.name()));
            this.totalStages = this.stageProgress.size();
        } else if (deployMode.equals(DeployMode.UPGRADE)) {
            // UPGRADE has no PRECHECKS entry, so check events while dbCheckStage is 0 find no
            // stage and are ignored.
            this.stageProgress.put(Stage.DBUPGRADE.name(), new StageDBUpgradeProgress(config, this));
            this.stageProgress.put(Stage.POSTCHECKS.name(), new StagePrecheckProgress(config, this, Stage.POSTCHECKS.name()));
            this.stageProgress.put(Stage.POSTFIXUPS.name(), new StageFixupProgress(config, this, Stage.POSTFIXUPS.name()));
            this.totalStages = this.stageProgress.size();
        } else if (deployMode.equals(DeployMode.DEPLOY)) {
            this.stageProgress.put(Stage.PRECHECKS.name(), new StagePrecheckProgress(config, this, Stage.PRECHECKS.name()));
            this.stageProgress.put(Stage.GRP.name(), new StageGRPProgress(config, this));
            this.stageProgress.put(Stage.PREFIXUPS.name(), new StageFixupProgress(config, this, Stage.PREFIXUPS.name()));
            this.stageProgress.put(Stage.DRAIN.name(), new StageDrainProgress(config, this));
            this.stageProgress.put(Stage.DBUPGRADE.name(), new StageDBUpgradeProgress(config, this));
            this.stageProgress.put(Stage.POSTCHECKS.name(), new StagePrecheckProgress(config, this, Stage.POSTCHECKS.name()));
            this.stageProgress.put(Stage.POSTFIXUPS.name(), new StageFixupProgress(config, this, Stage.POSTFIXUPS.name()));
            this.stageProgress.put(Stage.POSTUPGRADE.name(), new StagePostUpgradeProgress(config, this));
            this.totalStages = this.stageProgress.size();
        }
    }

    @Override
    public String getDbName() {
        return this.dbName;
    }

    /**
     * Specifies the context where the checks need to be run.
     * @param dbCheckStage 0 selects the prechecks stage, 2 selects the postchecks stage
     */
    @Override
    public void setDBCheckStage(int dbCheckStage) {
        this.dbCheckStage = dbCheckStage;
    }

    @Override
    public void setFixupStage(Stage fixupStage) {
        this.fixupStage = fixupStage;
    }

    public int getTotalPercentCompleted() {
        return this.totalPercentCompleted;
    }

    public int getTotalContainers() {
        return this.totalContainers;
    }

    public int getTotalStages(){
        return this.totalStages;
    }

    public String getCurrentStage() {
        return currentStage;
    }

    @Override
    public void setCurrentStage(String currentStage) {
        // The percentage is recomputed before the write so progress.json shows the new stage with
        // a current figure; any exception from the write is ignored, so a stage change never fails
        // because the status file could not be written.
        this.currentStage = currentStage;
        computeTotalPercentCompleted();
        try {
            writeJsonStatus();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sums each stage's percentage, parsed from its string form, and uses integer division by the
     * stage count; for example, 100, 50 and 0 give 150 / 3 = 50, and 100 and 33 give 133 / 2 = 66
     * with the remainder dropped. A non-numeric percentage string throws NumberFormatException.
     */
    @Override
    public void computeTotalPercentCompleted() {
        int total = 0;
        Iterator it = this.stageProgress.values().iterator();

        while (it.hasNext()) {
            StageProgress p = (StageProgress) it.next();
            total += Integer.parseInt(p.getPercentCompleted());
        }
        this.totalPercentCompleted = total / this.stageProgress.size();
    }

    /**
     * Built from the stage names, each with a leading space, such as "Current Stage is DRAIN out
     * of < PRECHECKS GRP ...>", or only "< PRECHECKS ...>" when no stage is current; the
     * additionalInfo field is not read here.
     */
    public String getAdditionalInfo() {
        String stageList = "";
        for (StageProgress progress: this.stageProgress.values()) {
            stageList += " " + progress.getStage();
        }
        String ret = "Current Stage is " + this.currentStage + " out of <" + stageList + ">";
        if (this.currentStage.length() == 0) {
            ret = "<" + stageList + ">";
        }
        return ret;
    }

    @Override
    public void setJobDone() {
        // The percentage is computed before currentStage is cleared. update passes the timestamp
        // to the shared Progress, and every call adds one finished job there. As in
        // setCurrentStage, a failed write is ignored.
        computeTotalPercentCompleted();
        this.currentStage = "";
        update(Utilities.getUtcDate());
        this.progress.addFinishedJobs();
        try {
            writeJsonStatus();
        } catch (Exception ignored) {
        }
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Returns null for a stage name that the current deploy mode did not add.
     */
    @Override
    public StageProgress getStageProgress(String stage) {
        return stageProgress.get(stage);
    }

    /**
     * Returns a new list of the stage objects in insertion order; changing the list does not
     * change the map.
     */
    public ArrayList<StageProgress> getStages() {
        ArrayList<StageProgress> ret = new ArrayList<>();
        for (StageProgress progress: this.stageProgress.values()) {
            ret.add(progress);
        }
        return ret;
    }

    /**
     * Also sets the shared Progress time, so the global lastUpdateTime follows the most recent job
     * update.
     */
    @Override
    public void update(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
        this.progress.update(lastUpdateTime);
    }

    /**
     * Maps dbCheckStage 0 to PRECHECKS and 2 to POSTCHECKS; the cast holds because both entries
     * are built as StagePrecheckProgress. Any other value, or a mode without that stage, gives
     * null.
     */
    private StagePrecheckProgress getStagePrecheckProgress() {
        StagePrecheckProgress progress = null;

        switch (dbCheckStage) {
            case 0:
                progress = (StagePrecheckProgress) stageProgress.get(Stage.PRECHECKS.name());
                break;
            case 2:
                progress = (StagePrecheckProgress) stageProgress.get(Stage.POSTCHECKS.name());
                break;
            default:
                break;
        }

        return progress;
    }

    @Override
    public void addCheckWithError(String conName, String checkWithExecutionError, String additionalInfo) {
        // A null result means the current mode has no matching check stage, so the event is
        // ignored.
        StagePrecheckProgress progress = getStagePrecheckProgress();
        if (progress != null)
            progress.addCheckWithError(conName, checkWithExecutionError, additionalInfo);
    }

    @Override
    public void addFixupWithError(String conName, String fixupWithExecutionError, String additionalInfo) {
        // Fixup events go to PREFIXUPS only when fixupStage is PREFIXUPS and to POSTFIXUPS
        // otherwise; a missing entry, such as POSTFIXUPS in FIXUPS mode, makes the call do
        // nothing.
        if (this.fixupStage == Stage.PREFIXUPS) {
            StageFixupProgress progress = (StageFixupProgress) stageProgress.get(Stage.PREFIXUPS.name());
            if (progress != null)
                progress.addFixupWithError(conName, fixupWithExecutionError, additionalInfo);
        } else {
            StageFixupProgress progress = (StageFixupProgress) stageProgress.get(Stage.POSTFIXUPS.name());
            if (progress != null)
                progress.addFixupWithError(conName, fixupWithExecutionError, additionalInfo);
        }
    }

    @Override
    public void addCheckFailed(String conName, String checkFailed, String additionalInfo) {
        StagePrecheckProgress progress = getStagePrecheckProgress();
        if (progress != null)
            progress.addCheckFailed(conName, checkFailed,additionalInfo);
    }

    @Override
    public void updatePDBChecksRun(String conName, String checkName, int status, String additionalInfo) {
        // Uses the same check-stage routing as addCheckWithError; status is passed to updatePDB
        // unchanged.
        StagePrecheckProgress progress = getStagePrecheckProgress();
        if (progress != null)
            progress.updatePDB(conName,checkName,status, additionalInfo);
    }

    @Override
    public void updatePDBFixupsRun(String conName, String fixupName, int status, String additionalInfo) {
        if (this.fixupStage == Stage.PREFIXUPS) {
            StageFixupProgress progress = (StageFixupProgress) stageProgress.get(Stage.PREFIXUPS.name());
            if (progress != null)
                progress.updatePDB(conName,fixupName,status, additionalInfo);
        } else {
            StageFixupProgress progress = (StageFixupProgress) stageProgress.get(Stage.POSTFIXUPS.name());
            if (progress != null)
                progress.updatePDB(conName,fixupName,status, additionalInfo);
        }
    }

    @Override
    public void initChecks(Map<String, Integer> listOfChecks) {
        // Must run under the same dbCheckStage as the later check events so that the same stage
        // object is initialized and updated.
        StagePrecheckProgress progress = getStagePrecheckProgress();
        if (progress != null)
            progress.init(listOfChecks);
    }

    @Override
    public void initFixups(Map<String, Integer> fixupNoList) {
        // Same PREFIXUPS/POSTFIXUPS routing as addFixupWithError; fixupStage must be set before
        // this call so that later updates reach the initialized stage.
        if (this.fixupStage == Stage.PREFIXUPS) {
            StageFixupProgress progress = (StageFixupProgress) stageProgress.get(Stage.PREFIXUPS.name());
            if (progress != null)
                progress.init(fixupNoList);
        } else {
            StageFixupProgress progress = (StageFixupProgress) stageProgress.get(Stage.POSTFIXUPS.name());
            if (progress != null)
                progress.init(fixupNoList);
        }

    }

    /**
     * Write the overall progress as pretty-printed json to progress.json under the job's status directory.
     * @throws UpgException
     */
    @Override
    public synchronized void writeJsonStatus() throws UpgException {
        // Serializes this.progress, the global object that holds every job, rather than this job
        // alone, then writes it pretty-printed with a trailing newline.
        ObjectMapper objectMapper= new ObjectMapper();
        String jsonData = " ";
        BufferedWriter bw = null;
        FileWriter fw = null;
        // The file sits in the job's status directory from the config; FileWriter replaces any
        // existing content.
        String jsonModuleFile = this.config.path(Directories.STATUS_DIR.name()) + Constants.FILE_SEP + "progress.json";
        try {
            jsonData = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(this.progress) +
                    Constants.NEW_LINE;
            fw = new FileWriter(jsonModuleFile);
            bw = new BufferedWriter(fw);
            bw.write(jsonData);
        } catch (JsonGenerationException e) {
            // Each JSON or I/O failure becomes an UpgException whose message ends with "-" and the
            // file path.
            throw new UpgException(e.getMessage() + '-' + jsonModuleFile);
        } catch (JsonMappingException e) {
            throw new UpgException(e.getMessage() + '-' + jsonModuleFile);
        } catch (IOException e) {
            throw new UpgException(e.getMessage() + '-' + jsonModuleFile);
        } finally {
            // The writers are closed in finally, so the file handle is released on both success
            // and failure; errors while closing are ignored.
            try {
                if (bw != null) bw.close();
            } catch (IOException ex) {
            }
            try {
                if (fw != null) fw.close();
            } catch (IOException ex) {
            }
        }
    }
}
