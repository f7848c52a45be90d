/*
 * Tracks the post-upgrade stage with a percentage supplied directly by the caller. update stores
 * that value, asks the shared JobProgress to recompute its total, records the info text and a new
 * UTC timestamp, and then passes that timestamp to the job.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StagePostUpgradeProgress extends StageProgress {
  
  protected String additionalInfo = "";
  protected String lastUpdateTime = "";
  
  public StagePostUpgradeProgress(UpgradeConfig config, JobProgress jobProgress) {
    this.stage = Stage.POSTUPGRADE.name();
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
  
  public void update(int percent, String additionalInfo) {
    String lastUpdateTime = Utilities.getUtcDate();

    // The value is stored as given, with no clamping to the 0 to 100 range.
    this.percentCompleted = percent;

    jobProgress.computeTotalPercentCompleted();

    this.additionalInfo = additionalInfo;
    this.lastUpdateTime = lastUpdateTime;
    jobProgress.update(lastUpdateTime);
  }

}
