/*
 * Warns when patch 33557344 is missing from the target home. The check runs no SQL; it relies on
 * ChecksUtils.verifyTargetPatch. On a miss it reports the configured target version rather than a
 * fixed message.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.ChecksUtils;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "devowner_c", fixable = false, lastModified = "09/09/22")

public class patch_33557344_installed extends UpgradeCheck {

   public patch_33557344_installed(ChecksEngine engine) {
      super(engine);
      PDBCompatible = true;
      fixable = false;
      minIncVersion = Constants.NONE;
      maxExcVersion = Version.V19;
      introducedInRelease = Version.V19_12;
      removedInRelease = Version.V19_15; 
      stage = Stage.PRECHECKS;
      severity = Severity.WARNING;
   }

   @Override
   public Action checkCode(String oh, String conName) throws SQLException {
          
      boolean isPatchInTarget = ChecksUtils.verifyTargetPatch("33557344", uc, logger);
      // The result text is the target version taken from the engine's config, so the report can
      // name the release that lacks the patch; otherwise the result is SUCCESS.
      if(!isPatchInTarget)
         return Action.newJavaResult(engine.getConfig().getTargetVersion());
      return Action.newJavaResult("SUCCESS");     
   }
}
