/*
 * Tracks progress of the database upgrade stage for each container. In a CDB it keeps one record
 * for CDB$ROOT and one for each configured PDB; otherwise it keeps a single record keyed by the
 * database name. Callers report per-container changes through updatePDB, which updates the
 * matching record and then recomputes the stage percentage as the mean of every container's
 * upgrade and compile percentages. Each recompute asks the shared JobProgress to recompute its
 * total and then passes it the new UTC timestamp.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.dbupgrade.DbUpgThreads;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageDBUpgradeProgress extends StageProgress {

  /**
   * Insertion order is kept, so getContainers lists CDB$ROOT first and then the PDBs in configured
   * order. A repeated PDB name overwrites the earlier entry, so that PDB counts once in the
   * average.
   */
  protected LinkedHashMap<String, StageDBUpgradePDBProgress> pdbsProgress = new LinkedHashMap<>();
  protected String additionalInfo = "";
  protected String lastUpdateTime = "";

  public StageDBUpgradeProgress(UpgradeConfig config, JobProgress jobProgress) {
    this.stage = Stage.DBUPGRADE.name();
    this.isCDB = config.isCdb();
    this.jobProgress = jobProgress;

    // The root gets its own entry, so it counts as one container in the stage average alongside
    // the PDBs.
    if (isCDB) {
      StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress();
      pdbProgress.container = "CDB$ROOT";
      pdbProgress.lastUpdateTime = Utilities.getUtcDate();
      pdbsProgress.put("CDB$ROOT", pdbProgress);

      List<String> pdbList = config.getPdbNamesList();
      for (String pdb : pdbList) {
        pdbProgress = new StageDBUpgradePDBProgress();
        pdbProgress.container = pdb;
        pdbProgress.lastUpdateTime = Utilities.getUtcDate();
        pdbsProgress.put(pdb, pdbProgress);
      }
    } else {
      StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress();
      pdbProgress.container = config.getDbName();
      pdbProgress.lastUpdateTime = Utilities.getUtcDate();
      pdbsProgress.put(config.getDbName(), pdbProgress);
    }
  }

  /**
   * Builds a new list from the map's values in insertion order. Adding to or removing from the
   * list leaves the map unchanged, but the records in it are the same objects.
   */
  public ArrayList<StageDBUpgradePDBProgress> getContainers() {
    ArrayList<StageDBUpgradePDBProgress> ret = new ArrayList<>();

    for (StageDBUpgradePDBProgress progress : pdbsProgress.values()) {
      ret.add(progress);
    }

    return ret;
  }

  /**
   * The lookup key is uppercased. For a non-CDB the passed name is replaced by the job's database
   * name. A name with no entry changes no record, but the stage average is still recomputed and
   * the job is still stamped.
   */
  public void updatePDB(String conName, String operation, String progress, int percentComplete, String additionalInfo) {
    String lastUpdateTime = Utilities.getUtcDate();

    if (!isCDB) {
      conName = jobProgress.getDbName().toUpperCase();
    }
    conName = conName.toUpperCase();

    StageDBUpgradePDBProgress pdbProgress = pdbsProgress.get(conName);

    if (pdbProgress != null) {
      pdbProgress.update(operation, progress, percentComplete, additionalInfo, lastUpdateTime);
    }

    update(lastUpdateTime);
  }

  public String getAdditionalInfo() {
    return additionalInfo;
  }

  public void setAdditionalInfo(String additionalInfo) {
    this.additionalInfo = additionalInfo;
  }

  public String getLastUpdateTime() {
    return lastUpdateTime;
  }

  public void setLastUpdateTime(String lastUpdateTime) {
    this.lastUpdateTime = lastUpdateTime;
  }

  /**
   * Each container contributes two percentages, so the divisor is twice the container count. For
   * example, upgrade 100/compile 0 plus upgrade 50/compile 0 gives 150 / 4 = 37.5, which is
   * truncated to 37. The map is never empty, because the constructor always adds at least one
   * entry.
   */
  public void update(String lastUpdateTime) {
    float totalComplete = 0;
    for (Map.Entry<String, StageDBUpgradePDBProgress> entry: pdbsProgress.entrySet()) {
      totalComplete += entry.getValue().upgradePercent + entry.getValue().compilePercent;
    }
    this.percentCompleted = (int)(totalComplete / (pdbsProgress.size() * 2));

    // The new stage percentage is assigned before the job total is recomputed here.
    jobProgress.computeTotalPercentCompleted();

    this.lastUpdateTime = lastUpdateTime;
    jobProgress.update(lastUpdateTime);
  }

  /**
   * Per-container record. Upgrade and compile percentages are kept separately, so the stage
   * average weights the two phases equally.
   */
  class StageDBUpgradePDBProgress {

    String container = "";
    String operation = "";
    String progress = "";
    int upgradePercent = 0;
    int compilePercent = 0;
    String additionalInfo = "";
    String lastUpdateTime = "";

    /**
     * Operation, progress text, info and time are always replaced. percentComplete is stored only
     * when the operation is the upgrade-running or compile-running value; any other operation
     * leaves both percentages as they were.
     */
    public void update(String operation, String progress, int percentComplete, String additionalInfo, String lastUpdateTime) {
      this.operation = operation;
      this.progress = progress;
      if (operation.equals(DbUpgThreads.UPGRADE_RUNNING)) {
        this.upgradePercent = percentComplete;
      } else if (operation.equals(DbUpgThreads.COMPILE_RUNNING)) {
        this.compilePercent = percentComplete;
      }
      this.additionalInfo = additionalInfo;
      this.lastUpdateTime = lastUpdateTime;
    }

    public String getContainer() {
      return container;
    }

    public String getOperation() {
      return operation;
    }

    public String getProgress() {
      return progress;
    }

    public int getUpgradePercent() {
      return upgradePercent;
    }

    public int getCompilePercent() {
      return compilePercent;
    }

    public String getAdditionalInfo() {
      return additionalInfo;
    }

    public String getLastUpdateTime() {
      return lastUpdateTime;
    }
  }
}
