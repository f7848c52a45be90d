package oracle.upgrade.commons.dbinspector;

import java.io.Serializable;

import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.Severity;

/**
 * One check of a container in the checklist: whether its fixup is available and whether it runs.
 *
 * @param <STAGE> the stage type
 */
public class FxEntry<STAGE extends Enum<STAGE> & StageMethods> implements Serializable {

  /**
   * Changing this value makes entries serialized with the current value unreadable on
   * deserialization.
   */
  private static final long serialVersionUID = -6409618233171702655L;

  private final String checkName;
  private final STAGE stage;
  private final Severity severity;
  private FxRun runFix;

  /**
   * @param runFix YES or NO when the check has a fixup, NOT_AVAILABLE when it has none
   */
  public FxEntry(String checkName, STAGE stage, Severity severity, FxRun runFix) {
    this.checkName = checkName;
    this.stage = stage;
    this.severity = severity;
    this.runFix = runFix;
  }

  public String getCheckName() {
    return checkName;
  }

  public STAGE getStage() {
    return stage;
  }

  public Severity getSeverity() {
    return severity;
  }

  public FxRun getRunFix() {
    return runFix;
  }

  /**
   * Only NOT_AVAILABLE means there is no fixup; YES and NO both mean one exists.
   */
  public boolean isFixupAvailable() {
    return runFix != FxRun.NOT_AVAILABLE;
  }

  /**
   * The user can turn a fixup on or off in the checklist; an unavailable fixup stays so.
   */
  public void setRunFix(FxRun runFix) {
    // An entry built with NOT_AVAILABLE keeps it, so a missing fixup can never be switched on from
    // the checklist.
    if (isFixupAvailable()) {
      this.runFix = runFix;
    }
  }

  @Override
  public String toString() {
    return checkName + " [" + stage + "] [" + severity + "] runfix=" + runFix;
  }
}
