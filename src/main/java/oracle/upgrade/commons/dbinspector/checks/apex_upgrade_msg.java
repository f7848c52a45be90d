/*
 * Informational precheck, removed in Version.V18, that announces an APEX upgrade. It reads the
 * installed APEX version from sys.registry$. When its first component is lower than that of
 * C_APEX_VERSION_4_DOTS, it returns installed#target instead of SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This is a check for Upgrade definition.
 */
@CheckInfo(contact = "user_d", fixable = false, lastModified = "12/07/18")
public class apex_upgrade_msg extends UpgradeCheck
{
  public apex_upgrade_msg(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    removedInRelease = Version.V18;
    stage = Stage.PRECHECKS;
    severity = Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {
    /*
     * apex_will_be_upgraded = true if installed major version is
     *                             lower than target major version
     *
     * If so, report the installed and target versions.
     */
    List<String> tmp = sql.quickSQL(conName,
      "select version from sys.registry$ where cid = 'APEX' and namespace='SERVER';");
    // If there is no APEX registry row, the check passes. Only the first returned row is used.
    if (tmp.size() == 0)
    {
      return Action.newJavaResult("SUCCESS");
    }
    String high_version_apex = engine.val("C_APEX_VERSION_4_DOTS");
    String db_full_apex_version = tmp.get(0);
    // Precision 1 compares only the first component. For example, installed 4.2.6.00.03 against
    // target 5.1.4.00.08 gives 4 below 5, so the result is 4.2.6.00.03#5.1.4.00.08. Installed
    // 5.0.4.00.12 against the same target has an equal first component and passes.
    boolean apex_will_be_upgraded =
          UpgradeUtilities.cmpVersions(db_full_apex_version,high_version_apex, 1) < 0;
    if (apex_will_be_upgraded)
    {
      String result = db_full_apex_version
          + "#"
          + high_version_apex;
      return Action.newJavaResult(result);
    }
    return Action.newJavaResult("SUCCESS");
  }
}
