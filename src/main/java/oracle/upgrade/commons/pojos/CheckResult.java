/*
 * Records the outcome of running one check. The check's stage, fixup stage, severity, name and
 * fixable flags are copied from the check when the result is built. The caller supplies the check
 * and fixup actions, the data map, three Result values and the raw values. Every field is final
 * except the forced flag.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.FixupStage;
import oracle.upgrade.commons.dbinspector.tools.Severity;

public class CheckResult<STAGE extends Enum<STAGE> & StageMethods>
   implements Serializable {

  private final STAGE stage;
  private final FixupStage fixAtStage;
  private final Severity severity;
  private final String checkName;
  private final boolean isFixable;
  private final boolean isAlwaysRunFixup;
  private final Action checkAction;
  private final Action fixUpAction;
  private final Map<String, String> data;
  private final Result action;
  private final Result rule;
  private final Result brokenRule;
  private final List<String> rawValues;
  /**
   * Starts false and can only be turned on through setForced; nothing resets it.
   */
  private boolean forced = false;

  /**
   * Reads the check's properties once here, so later changes to the check do not reach this
   * result. The map and list are stored as given, not copied.
   */
  public CheckResult(Check<?, STAGE, ?, ?> check,
                     Action checkAction,
                     Action fixUpAction,
                     Map<String, String> data,
                     Result action, Result rule,
                     Result brokenRule, List<String> rawValues) {
    this.stage = check.getStage();
    this.fixAtStage = check.getFixupStage();
    this.severity = check.getSeverity();
    this.checkName = check.getCheckName();
    this.isFixable = check.isFixable();
    this.isAlwaysRunFixup = check.isAlwaysRunFixup();
    this.checkAction = checkAction;
    this.fixUpAction = fixUpAction;
    this.data = data;
    this.action = action;
    this.rule = rule;
    this.brokenRule = brokenRule;
    this.rawValues = rawValues;
  }

  /**
   * @return check action code (PLSQL or JAVA)
   */
  public Action getCheckAction() {
    return this.checkAction;
  }

  /**
   * @return fixup action code (PLSQL or JAVA)
   */
  public Action getFixupCode() {
    return this.fixUpAction;
  }

  public Map<String, String> getData() {
    return this.data;
  }

  public STAGE getStage() {
    return this.stage;
  }

  public FixupStage getFixAtStage() {
    return this.fixAtStage;
  }

  public Severity getSeverity() {
    return this.severity;
  }

  public String getCheckName() {
    return this.checkName;
  }

  public boolean isFixable() {
    return this.isFixable;
  }

  public boolean isAlwaysRunFixup() {
    return this.isAlwaysRunFixup;
  }

  public Result getAction() {
    return this.action;
  }

  public List<String> getRawValues() {
    return this.rawValues;
  }

  public Result getRule() {
    return this.rule;
  }

  public Result getBrokenRule() {
    return this.brokenRule;
  }

  public boolean isForced() {
    return this.forced;
  }

  public void setForced() {
    this.forced = true;
  }
}
