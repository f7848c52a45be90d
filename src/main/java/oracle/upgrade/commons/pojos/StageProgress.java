/*
 * Holds the fields shared by stage progress types: the stage name, an integer completion
 * percentage, the CDB flag and the job progress object that subclasses update.
 */
package oracle.upgrade.commons.pojos;

public class StageProgress {
  //
  // stage progress fields
  //
  protected String stage = "";
  protected int percentCompleted = 0;
  protected boolean isCDB = false;
  protected JobProgress jobProgress;

  // getters and setters
  public String getStage() {
    return stage;
  }

  public void setStage(String stage) {
    this.stage = stage;
  }

  public String getPercentCompleted() {
    return Integer.valueOf(percentCompleted).toString();
  }
}
