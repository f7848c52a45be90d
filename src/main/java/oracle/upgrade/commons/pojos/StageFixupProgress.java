/*
 * Tracks one stage's fixup progress for each container, keyed by upper-case name. For a CDB the
 * containers are CDB$ROOT and each PDB; for a non-CDB the only container is the database itself.
 * init sets the fixup total for each container. updatePDB records fixup starts and finishes,
 * recomputes the stage percentage and notifies the owning JobProgress, which recomputes its total
 * and writes the JSON status. addFixupWithError records errors separately and leaves all counts
 * untouched.
 */
package oracle.upgrade.commons.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.upgrade.commons.helpers.Utilities;

public class StageFixupProgress extends StageProgress {

  /**
   * Status values for updatePDB. Only FIXUP_COMPLETED raises the stage's completed count, while
   * the per-container update treats every status other than FIXUP_RUNNING as finished.
   */
  public static final int FIXUP_RUNNING = 0;
  public static final int FIXUP_COMPLETED = 1;
  public static final int NONEFIXUP = -1;
  public static final int PREFIXUP = 0;
  public static final int POSTFIXUP = 1;
  /**
   * Number of updates to a container between status writes. With 1, every update triggers a write.
   */
  private static final int COUNTNO = 1;
  /**
   * Insertion order puts CDB$ROOT first, then the PDBs in configuration order.
   */
  protected LinkedHashMap<String, StageFixupPDBProgress> pdbsProgress = new LinkedHashMap<String, StageFixupPDBProgress>();

  /**
   * Sum of the totals passed to init. totalCompletedFixups counts FIXUP_COMPLETED updates across
   * all containers.
   */
  private int totalFixups =0;
  private int totalCompletedFixups= 0;
 
  protected String additionalInfo = "";
  protected String lastUpdateTime = "";

  public StageFixupProgress(UpgradeConfig config,  JobProgress jobProgress, String stage) {
    super();
    this.stage = stage;
    this.isCDB = config.isCdb();
    this.jobProgress = jobProgress;
    StageFixupPDBProgress pdbProgress;
    //build the fixup progress for CDB$ROOT and each PDB
    if (isCDB) {
      pdbProgress = new StageFixupPDBProgress();
      pdbProgress.container = "CDB$ROOT";
      pdbProgress.lastUpdateTime = Utilities.getUtcDate();
      pdbsProgress.put("CDB$ROOT", pdbProgress);
    
      List<String> pdbList = config.getPdbNamesList();
      for (int i=0;i<pdbList.size();i++) {
        // Names are upper-cased so that lookups match, since every lookup also upper-cases the
        // caller's name.
        String pdb = pdbList.get(i).toUpperCase();
        pdbProgress = new StageFixupPDBProgress();
        pdbProgress.container = pdb.toUpperCase();
        pdbProgress.lastUpdateTime = Utilities.getUtcDate();
        pdbsProgress.put(pdb.toUpperCase(), pdbProgress);
      }
    }else {
        pdbProgress = new StageFixupPDBProgress();
        pdbProgress.container = config.getDbName().toUpperCase();
        pdbProgress.lastUpdateTime = Utilities.getUtcDate();
        pdbsProgress.put(config.getDbName().toUpperCase(), pdbProgress);
      
    }
  }
  
 
  
  public int getTotalFixups() {
    return totalFixups;
  }



  public int getTotalCompletedFixups() {
    return totalCompletedFixups;
  }


   
  /**
   * Names that match no container are ignored, and totals accumulate across calls. A zero total
   * marks the stage 100% at once, because updatePDB never recomputes the percentage while
   * totalFixups is 0.
   */
  public void init(Map<String, Integer> FixupNoList) {
    for (String conName : FixupNoList.keySet()) {
      int FixupNo = FixupNoList.get(conName);
      StageFixupPDBProgress stageFixupPDBProgress = pdbsProgress.get(conName.toUpperCase());
      if (stageFixupPDBProgress != null) {
        stageFixupPDBProgress.totalFixups = FixupNo;
        this.totalFixups = this.totalFixups + FixupNo;
        stageFixupPDBProgress.lastUpdateTime = Utilities.getUtcDate();
      }
      
    }
    if(totalFixups==0){
      this.percentCompleted = 100;
      this.jobProgress.computeTotalPercentCompleted();
    }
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
   * Builds a new list each call, but the container objects in it are the ones this stage keeps
   * updating.
   */
  public ArrayList<StageFixupPDBProgress> getContainers() {
    ArrayList<StageFixupPDBProgress> ret = new ArrayList<StageFixupPDBProgress>();
    for (StageFixupPDBProgress progress : pdbsProgress.values()) {
      ret.add(progress);
    }
    return ret;
  }

  /**
   * The error is only recorded when the container is known, but the timestamp, job update and JSON
   * write happen in every case. Any exception from the write is discarded.
   */
  public void addFixupWithError(String conName, String fixupWithExecutionError, String additionalInfo) {
    String lastUpdateTime = Utilities.getUtcDate();
    StageFixupPDBProgress pdbProgress = pdbsProgress.get(conName.toUpperCase());
    if (pdbProgress != null) {
      pdbProgress.addFixupWithError(fixupWithExecutionError, additionalInfo, lastUpdateTime);
    }
    this.lastUpdateTime = lastUpdateTime;
    jobProgress.update(lastUpdateTime);
    try {
      jobProgress.writeJsonStatus();
    } catch (Exception e) {
    }
  }


  public void updatePDB(String conName, String FixupName, int status,
      String additionalInfo) {
    String lastUpdateTime = Utilities.getUtcDate();
    // For a non-CDB, whatever name is passed is replaced by the database name, which matches the
    // single key built in the constructor.
    if (!isCDB) {
      // for non-CDB the database name is used as container name
      conName = jobProgress.getDbName().toUpperCase();
    }
    conName = conName.toUpperCase();
    StageFixupPDBProgress pdbProgress = pdbsProgress.get(conName);
    // An unknown container leaves the counters, percentage and timestamps untouched.
    if (pdbProgress == null) {
      return;
    }
  
      pdbProgress.update(FixupName, status, additionalInfo, lastUpdateTime);
      pdbProgress.countDown--;
      if(status == FIXUP_COMPLETED ){
        totalCompletedFixups++;
      }
  
    if(totalFixups!=0){
      // Example: 3 completed of 8 gives 0.375 * 100 = 37.5, and the int cast truncates it to 37.
      this.percentCompleted = (int)(((totalCompletedFixups*1.0)/totalFixups)*100); 
      this.jobProgress.computeTotalPercentCompleted();
    }
    this.lastUpdateTime =lastUpdateTime;
    // The status is written when the countdown runs out or when the container's completed count
    // reaches its total.
    if (pdbProgress.countDown < 1 || (pdbProgress.completedFixups==pdbProgress.totalFixups)) {
      jobProgress.update( lastUpdateTime);
      pdbProgress.countDown = COUNTNO;
      try {
        jobProgress.writeJsonStatus();
      } catch (Exception e) {
      }

    }
  
  }
 
    
  /**
   * Counters and fixup-name lists for one container. The getters return the live Vectors, not
   * copies.
   */
  class StageFixupPDBProgress {
    String container = "";
    int totalFixups = 0;
    int completedFixups= 0; 
    Vector<String> runningFixups = new Vector<String>();
    Vector<String> finishedFixups = new Vector<String>();
    Vector<String> fixupsWithExecutionError = new Vector<String>();
    String additionalInfo = "";
    String lastUpdateTime = "";
    int countDown = COUNTNO;
    public StageFixupPDBProgress() {
    }
    /**
     * A finishing status needs an earlier FIXUP_RUNNING report with the same name, since the
     * removal uses that name's index in runningFixups.
     */
    public synchronized void update(String FixupName, int status, String additionalInfo, String lastUpdateTime) {
      if(status == FIXUP_RUNNING){
        runningFixups.add(FixupName);
      }else {
        runningFixups.remove(runningFixups.indexOf(FixupName));
        finishedFixups.add(FixupName);
        completedFixups = finishedFixups.size();
      }
      // A null additionalInfo keeps the previous text.
      if(additionalInfo!=null){
        this.additionalInfo= additionalInfo;
      }
      this.lastUpdateTime = lastUpdateTime;
    }
    
  
    public String getContainer() {
      return container;
    }
    public int getTotalFixups() {
      return totalFixups;
    }
    public int getCompletedFixups() {
      return completedFixups;
    }
   
    public Vector<String> getRunningFixups() {
      return runningFixups;
    }
    public Vector<String> getFinishedFixups() {
      return finishedFixups;
    }
    public Vector<String> getFixupsWithExecutionError() {
      return fixupsWithExecutionError;
    }
    public String getAdditionalInfo() {
      return additionalInfo;
    }
    public String getLastUpdateTime() {
      return lastUpdateTime;
    }
  
    /**
     * Appends the fixup name to the error list only; the running and finished lists and
     * completedFixups are left unchanged.
     */
    public void addFixupWithError(String fixupName, String additionalInfo, String lastUpdateTime) {
      fixupsWithExecutionError.add(fixupName);
      if(additionalInfo!=null){
        this.additionalInfo= additionalInfo;
      }
      this.lastUpdateTime = lastUpdateTime;
      
    }

  }


 
	
 
}
