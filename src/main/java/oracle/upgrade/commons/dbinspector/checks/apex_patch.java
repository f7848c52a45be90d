/*
 * Postcheck, removed in Version.V18, that reports an APEX install that is neither due for a major
 * upgrade nor at the target patch level. It reads the installed version from sys.registry$,
 * compares it with C_APEX_VERSION_4_DOTS at two precisions, and returns SUCCESS or a #-separated
 * payload.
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
public class apex_patch extends UpgradeCheck
{
  public apex_patch(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    removedInRelease = Version.V18;
    stage = Stage.POSTCHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {
    /*
     * apex_patch_level_met = true if installed version >= target version
     *                            compared on 4 places
     *
     * apex_will_be_upgraded = true installed major version < target major version
     *
     * If neither is true, then report the versions.
     */
    List<String> tmp = sql.quickSQL(conName,
        "select version from sys.registry$ where cid = 'APEX' and namespace='SERVER';");
    if (tmp.size() == 0)
    {
      return Action.newJavaResult("SUCCESS");
    }
    String db_full_apex_version = tmp.get(0);
    String high_version_apex = engine.val("C_APEX_VERSION_4_DOTS");
    boolean apex_will_be_upgraded = UpgradeUtilities.cmpVersions(db_full_apex_version, high_version_apex, 1) < 0;
    boolean apex_patch_level_met = UpgradeUtilities.cmpVersions(db_full_apex_version, high_version_apex, 4) >= 0;
    if (!(apex_will_be_upgraded) && !(apex_patch_level_met))
    {
      // The fields, in order, are the database version, the target APEX version, the target cut to
      // one component, and the installed APEX version, joined by #.
      String result = engine.val("DB_VERSION_4_DOTS")
          + "#"
          + high_version_apex
          + "#"
          + UpgradeUtilities.convert_version_to_n_dots(high_version_apex,1)
          + "#"
          + db_full_apex_version;
      return Action.newJavaResult(result);
    }
    return Action.newJavaResult("SUCCESS");
  }
}
