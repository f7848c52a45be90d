/*
 * Tracks the drain stage as a two-state progress value. update maps the running status to 1
 * percent and every other status to 100, asks the shared JobProgress to recompute its total,
 * stores the info text and a new UTC timestamp, and then passes that timestamp to the job.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageDrainProgress extends StageProgress {

  public static final int DRAIN_RUNNING = 0;
  public static final int DRAIN_COMPLETED = 1;
    
  protected String additionalInfo = "";
  protected String lastUpdateTime = "";

  public StageDrainProgress(UpgradeConfig config, JobProgress jobProgress) {
    this.stage = Stage.DRAIN.name();
    this.isCDB = config.isCdb();
    this.jobProgress = jobProgress;
    this.lastUpdateTime = Utilities.getUtcDate();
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

  public void update(int status, String additionalInfo) {
    String lastUpdateTime = Utilities.getUtcDate();

    // Only DRAIN_RUNNING is tested here. Any other int, not just DRAIN_COMPLETED, is treated as
    // finished and sets 100.
    if (status == DRAIN_RUNNING) {
        this.percentCompleted = 1;
    } else {
        this.percentCompleted = 100;
    }

    // The stage percentage is assigned before the job total is recomputed.
    jobProgress.computeTotalPercentCompleted();

    this.additionalInfo = additionalInfo;
    this.lastUpdateTime = lastUpdateTime;
    jobProgress.update(lastUpdateTime);
  }
}
