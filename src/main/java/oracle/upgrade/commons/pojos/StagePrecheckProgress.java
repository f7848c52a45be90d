/*
 * Tracks check progress for one upgrade stage, with one entry per container kept in insertion
 * order and keyed by upper-cased name. The constructor creates the entries. init then sets each
 * entry's check count and the stage total. updatePDB moves checks from the running list to the
 * finished list, raises the completed count and percentage, and has the shared JobProgress
 * recompute its total and write its JSON status. Failed or erroring checks are recorded through
 * the add methods, which write the status on every call.
 */
package oracle.upgrade.commons.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.upgrade.commons.helpers.Utilities;

public class StagePrecheckProgress extends StageProgress {
  /**
   * Status values passed to updatePDB; the container update treats any value other than
   * CHECK_RUNNING as finished.
   */
  public static final int CHECK_RUNNING = 0;
  public static final int CHECK_COMPLETED = 1;
  // none or all of the checks
  public static final int NONECHECKS = -1;
  public static final int PRECHECKS = 0;
  public static final int PRECHECKS_AFTER_PREFIXUP = 1;
  public static final int POSTCHECKS = 2;
  public static final int POSTCHECKS_AFTER_POSTFIXUP = 3;
  //
  // stage progress fields
  //
  protected LinkedHashMap<String, StagePrecheckPDBProgress> pdbsProgress =
      new LinkedHashMap<String, StagePrecheckPDBProgress>();
  /**
   * Sum of the check counts given to init for known containers; while it is zero, updatePDB leaves
   * percentCompleted unchanged.
   */
  private int totalChecks = 0;
  /**
   * Counts every CHECK_COMPLETED update across all containers.
   */
  private int totalCompletedChecks = 0;
  protected String additionalInfo = ""; // additional details on checks
  protected String lastUpdateTime = "";

  /**
   * Initialize the object
   * 
   * @param config
   * @param jobProgress
   * @param stage
   */
  public StagePrecheckProgress(UpgradeConfig config, JobProgress jobProgress, String stage) {
    this.stage = stage;
    isCDB = config.isCdb();
    this.jobProgress = jobProgress;

    // The root entry is added first, then each PDB, so getContainers lists the root before the
    // PDBs in list order; a repeated PDB name replaces the earlier entry.
    if (isCDB) {
      StagePrecheckPDBProgress pdbProgress = new StagePrecheckPDBProgress();
      pdbProgress.container = "CDB$ROOT";
      pdbProgress.lastUpdateTime = Utilities.getUtcDate();
      pdbsProgress.put("CDB$ROOT", pdbProgress);

      List<String> pdbList = config.getPdbNamesList();
      for (int i = 0; i < pdbList.size(); i++) {
        String pdb = pdbList.get(i).toUpperCase();
        pdbProgress = new StagePrecheckPDBProgress();
        pdbProgress.container = pdb.toUpperCase();
        pdbProgress.lastUpdateTime = Utilities.getUtcDate();
        // each pdb entry is later initialized with its number of checks
        pdbsProgress.put(pdb.toUpperCase(), pdbProgress);
      }
    } else {
      // A non-CDB has a single entry named after the database, and updatePDB uses it whatever
      // container name it is given.
      StagePrecheckPDBProgress pdbProgress = new StagePrecheckPDBProgress();
      pdbProgress.container = config.getDbName().toUpperCase();
      pdbProgress.lastUpdateTime = Utilities.getUtcDate();
      pdbsProgress.put(config.getDbName().toUpperCase(), pdbProgress);
    }
  }

  public int getTotalChecks() {
    return totalChecks;
  }

  public int getTotalCompletedChecks() {
    return totalCompletedChecks;
  }

  /**
   * Names are matched upper-cased; entries for containers not created in the constructor are
   * skipped and add nothing to totalChecks, and each call adds to the stage total.
   */
  public void init(Map<String, Integer> checkNoList) {
    for (String conName : checkNoList.keySet()) {
      int checkNo = checkNoList.get(conName).intValue();
      StagePrecheckPDBProgress stagePrecheckPDBProgress = pdbsProgress.get(conName.toUpperCase());
      if (stagePrecheckPDBProgress == null) {
        continue;
      }
      stagePrecheckPDBProgress.totalChecks = checkNo;
      totalChecks += checkNo;
      stagePrecheckPDBProgress.lastUpdateTime = Utilities.getUtcDate();
    }
  }

  // Getter and setters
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
   * Returns a new list in insertion order, but its elements are the live entry objects.
   */
  public ArrayList<StagePrecheckPDBProgress> getContainers() {
    ArrayList<StagePrecheckPDBProgress> ret = new ArrayList<StagePrecheckPDBProgress>();
    for (StagePrecheckPDBProgress progress : pdbsProgress.values()) {
      ret.add(progress);
    }
    return ret;
  }

  /**
   * Records the check on the matching container if present, then writes the job status at once,
   * ignoring any exception from the write; the timestamp passed on is the stage's current
   * lastUpdateTime, not a fresh one.
   */
  public void addCheckWithError(String conName, String checkWithExecutionError, String additionalInfo) {
    StagePrecheckPDBProgress pdbProgress = pdbsProgress.get(conName.toUpperCase());
    if (pdbProgress != null) {
      pdbProgress.addCheckWithError(checkWithExecutionError, additionalInfo, lastUpdateTime);
    }
    this.lastUpdateTime = lastUpdateTime;
    jobProgress.update(this.lastUpdateTime);
    try {
      jobProgress.writeJsonStatus();
    } catch (Exception ex) {
    }
  }

  /**
   * Same flow as addCheckWithError, but records into the container's failed list, which lowers its
   * succeeded count.
   */
  public void addCheckFailed(String conName, String checkFailed, String additionalInfo) {
    StagePrecheckPDBProgress pdbProgress = pdbsProgress.get(conName.toUpperCase());
    if (pdbProgress != null) {
      pdbProgress.addCheckFailed(checkFailed, additionalInfo, lastUpdateTime);
    }
    this.lastUpdateTime = lastUpdateTime;
    jobProgress.update(this.lastUpdateTime);
    try {
      jobProgress.writeJsonStatus();
    } catch (Exception ex) {
    }
  }

  public void updatePDB(String conName, String checkName, int status, String additionalInfo) {
    // One timestamp is shared by the container entry, the stage and the job update.
    String lastUpdateTime = Utilities.getUtcDate();
    if (!isCDB) {
      conName = jobProgress.getDbName().toUpperCase();
    }
    conName = conName.toUpperCase();

    StagePrecheckPDBProgress pdbProgress = pdbsProgress.get(conName);
    // Unknown containers are ignored, so no counts or percentages change.
    if (pdbProgress == null) {
      return;
    }
    pdbProgress.update(checkName, status, additionalInfo, lastUpdateTime);
    // update total and percent completed
    if (status == CHECK_COMPLETED) {
      totalCompletedChecks++;
      pdbProgress.countDown--;
    }
    if (totalChecks != 0) {
      // Truncated toward zero: 7 of 40 checks gives 0.175 * 100 = 17.5, stored as 17.
      this.percentCompleted = (int) (((totalCompletedChecks * 1.0) / totalChecks) * 100.0);
      jobProgress.computeTotalPercentCompleted();
    }
    this.lastUpdateTime = lastUpdateTime;
    // write the job status every 20 completed checks or when the container has finished all its checks
    if (pdbProgress.countDown < 1 || pdbProgress.completedChecks == pdbProgress.totalChecks) {
      jobProgress.update(lastUpdateTime);
      pdbProgress.countDown = 20;
      try {
        jobProgress.writeJsonStatus();
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Per-container counters and check-name lists; the outer class reads and sets its fields
   * directly.
   */
  class StagePrecheckPDBProgress {
    String container = "";
    int totalChecks = 0;
    int completedChecks = 0;
    int succeededChecks = 0;
    int failedChecks = 0;

    Vector<String> runningChecks = new Vector<String>();
    Vector<String> finishedChecks = new Vector<String>();
    Vector<String> checksWithExecutionError = new Vector<String>();
    Vector<String> checksFailed = new Vector<String>();

    String additionalInfo = ""; // additional details on checks
    String lastUpdateTime = "";
    int countDown = 20; // limits how often the job status is written

    /**
     * A finished check removes only its first match from the running list, and completedChecks is
     * taken from the size of the finished list, so a check finished twice counts twice.
     */
    public synchronized void update(String checkName, int status, String additionalInfo, String lastUpdateTime) {
      if (status == CHECK_RUNNING) {
        runningChecks.add(checkName);
      } else {
        if (runningChecks.indexOf(checkName) > -1) {
          runningChecks.remove(runningChecks.indexOf(checkName));
        }

        finishedChecks.add(checkName);
        completedChecks = finishedChecks.size();
      }
      // A null additionalInfo keeps the previous text.
      if (additionalInfo != null) {
        this.additionalInfo = additionalInfo;
      }
      this.lastUpdateTime = lastUpdateTime;
    }

    public String getContainer() {
      return container;
    }

    public int getTotalChecks() {
      return totalChecks;
    }

    public int getCompletedChecks() {
      return completedChecks;
    }

    public int getSucceededChecks() {
      // Derived rather than read from succeededChecks: 10 completed with 3 in the failed list
      // gives 7.
      return completedChecks - getFailedChecks();
    }

    public int getFailedChecks() {
      return checksFailed.size();
    }

    public Vector<String> getRunningChecks() {
      return runningChecks;
    }

    public Vector<String> getFinishedChecks() {
      return finishedChecks;
    }

    public Vector<String> getChecksWithExecutionError() {
      return checksWithExecutionError;
    }

    public Vector<String> getChecksFailed() {
      return checksFailed;
    }

    public String getAdditionalInfo() {
      return additionalInfo;
    }

    public String getLastUpdateTime() {
      return lastUpdateTime;
    }

    public void addCheckWithError(String checkName, String additionalInfo, String lastUpdateTime) {
      checksWithExecutionError.add(checkName);
      if (additionalInfo != null) {
        this.additionalInfo = additionalInfo;
      }
      this.lastUpdateTime = lastUpdateTime;
    }

    public void addCheckFailed(String checkName, String additionalInfo, String lastUpdateTime) {
      checksFailed.add(checkName);
      if (additionalInfo != null) {
        this.additionalInfo = additionalInfo;
      }
      this.lastUpdateTime = lastUpdateTime;
    }

  }
}
