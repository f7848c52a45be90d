/*
 * Precheck, introduced in Version.V18, that warns when the installed APEX version in sys.registry$
 * is lower than the engine's C_APEX_VERSION_4_DOTS value. The comparison is done in Java with
 * UpgradeUtilities.cmpVersions, and the check has no fixup.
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
@CheckInfo(contact = "user_c", fixable = false, lastModified = "12/07/18")
public class apex_manual_upgrade extends UpgradeCheck
{
  public apex_manual_upgrade(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V18;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {
    /*
     * Fails if the installed APEX version is lower than the APEX version
     * shipped with the target release.
     */
    List<String> tmp = sql.quickSQL(conName,
        "SELECT version FROM sys.registry$ WHERE cid = 'APEX' and namespace='SERVER';");
    // If there is no APEX registry row, the check passes. Otherwise only the first returned row is
    // compared.
    if (tmp.size() == 0)
    {
      return Action.newJavaResult("SUCCESS");
    }
    String db_full_apex_version = tmp.get(0);
    String high_version_apex = engine.val("C_APEX_VERSION_4_DOTS");
    // A negative result means the installed version is lower. For example, installed 5.0.4.00.12
    // against a target of 5.1.4.00.08 fails, while an equal or higher version passes.
    if (UpgradeUtilities.cmpVersions(db_full_apex_version, high_version_apex) < 0)
    {
        return Action.newJavaResult("FAILURE");
    }
    return Action.newJavaResult("SUCCESS");
  }
}
