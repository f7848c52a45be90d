/*
 * Tracks one fixup run for a check in a container. It holds the names, a status string, an error
 * message with its flag, and start and end times. The start time is taken at construction and the
 * end time when the status becomes FINISHED; getDuration uses both.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;

import oracle.commonx.lang.Language;

public class FixupResult implements Serializable {
  private final String checkName;
  private final String conName;
  private String status;
  private String errorMessage;
  private boolean runtimeError;
  private LocalDateTime startsTime;
  private LocalDateTime endsTime = null;
  
  /**
   * Takes checkName before conName, the reverse of the three-argument constructor; the status
   * starts as an empty string.
   */
  public FixupResult(String checkName, String conName,
                     String errorMessage, boolean runtimeError) {
    this.checkName = checkName;
    this.conName = conName;
    this.errorMessage = errorMessage;
    this.runtimeError = runtimeError;
    this.status = "";
    this.startsTime = LocalDateTime.now();
  }

  /**
   * Takes conName first; the error message defaults to the English text for
   * DBUI_NO_INFO_AVAILABLE.
   */
  public FixupResult(String conName, String checkName, String status) {
    this.checkName = checkName;
    this.conName = conName;
    this.errorMessage = Language.getInstance().entxt("DBUI_NO_INFO_AVAILABLE");
    this.runtimeError = false;
    this.status = status;
    this.startsTime = LocalDateTime.now();
  }

  public String getConName() {
    return conName;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public boolean isRuntimeError() {
    return runtimeError;
  }

  public void setStartsTime(LocalDateTime startsTime) {
    this.startsTime = startsTime;
  }

  public void setRuntimeError(Exception reason) {
    this.runtimeError = true;
    this.errorMessage = reason.getMessage();
    
  }

  public String getCheckName() {
    return this.checkName;
  }

  public String getStatus() {
    return this.status;
  }

  public void setStatus(String status) {
    this.status = status;
    
    // Each call with FINISHED resets the end time to now; any other status leaves it as it was.
    if ("FINISHED".equals(status)) {
      this.endsTime = LocalDateTime.now();
    }
  }

  public String getDuration() {
    if(this.endsTime == null) {
      return "N/A";
    }
    
    // Drops the leading "PT" of the ISO duration, so 90 seconds gives "1M30S". Until FINISHED has
    // been set, the method returns "N/A".
    return Duration.between(this.startsTime, this.endsTime).toString().substring(2);
  }
}
